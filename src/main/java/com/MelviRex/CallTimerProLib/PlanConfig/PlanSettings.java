package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.MelviRex.CallTimerProLib.usage.UsageType;

import obvovio.calltimer.models.PlanInfo;

/**
 * The plan's period settings as the older screens ask for them: the app's {@link PlanInfo}, read
 * from the preferences given under the keys the plan screens write.
 */
public class PlanSettings extends PlanInfo {
    /** The one place the plan is kept, for both generations of screens: where first-run setup writes it. */
    public static SharedPreferences getStore(Context context) {
        return context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    /** The day the data plan starts, when not the bill day (0). */
    private int dataBillDay;

    public static PlanSettings load(SharedPreferences prefs) {
        PlanSettings settings = new PlanSettings();
        settings.setPlan_type(prefs.getInt("sp_pl_ty", -1));
        settings.setCycle_type(prefs.getInt("sp_pl_cy", -1));
        settings.setPostpaidBilldate(prefs.getInt("sp_pl_bi_da", 0));
        settings.setStart_date(prefs.getLong("sp_pl_st_da", 0));
        settings.setCycle_duration_days(prefs.getInt("sp_pl_cy_du", 0));
        settings.dataBillDay = prefs.getInt("sp_pl_da_bi_da", 0);
        return settings;
    }

    public static PlanSettings fromPreferences(SharedPreferences prefs) {
        return load(prefs);
    }

    /** 2: the period runs from a start date (prepaid or custom-length cycle); 1: monthly by day. */
    public int getResetType() {
        return getPlan_type() == 1 || getCycle_type() == 3 ? 2 : 1;
    }

    public long getResetStartTime() {
        return getStart_date();
    }

    /** The day of the month the period starts (data: its own day, if one is set); 0 when none is stored. */
    public int getResetDay(UsageType type) {
        return type == UsageType.DATA && dataBillDay > 0 ? dataBillDay : getPostpaidBilldate();
    }

    public static PlanSettings get(SharedPreferences prefs) {
        return load(prefs);
    }

    /** 0 while no plan is set up, else the reset type. */
    public int getPeriodType() {
        return getPlan_type() < 0 ? 0 : getResetType();
    }

    public int getPeriod(UsageType type) {
        return getResetDay(type);
    }

    public int getFirstDay(UsageType type) {
        return getResetDay(type);
    }
}
