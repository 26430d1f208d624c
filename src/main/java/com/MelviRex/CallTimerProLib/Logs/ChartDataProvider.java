package com.MelviRex.CallTimerProLib.Logs;

import android.database.Cursor;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.UsageType;

import java.util.Calendar;

/**
 * The time ranges of the log's chart pages. Page 99 holds now and each page before it goes one
 * step back. A range is {starts, ends}: index 0 is the whole page, the indexes after it are the
 * page's bars.
 */
public class ChartDataProvider {
    /** Billing periods shown on one page of the MONTH chart. */
    static final int PERIODS_PER_PAGE = 6;

    private PlanSettings plan;

    public ChartDataProvider(PlanSettings plan) {
        this.plan = plan;
    }

    public void setPlan(PlanSettings plan) {
        this.plan = plan;
    }

    public long[][] getRange(ChartType type, int page) {
        int back = 99 - page;
        switch (type) {
            case DAY: {
                // One bar per day of the billing period; the last one ends with the period.
                long[] period = getPeriod(back);
                int days = 0;
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(period[0]);
                while (day.getTimeInMillis() < period[1]) {
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    days++;
                }
                long[][] range = new long[2][days + 1];
                range[0][0] = period[0];
                range[1][0] = period[1];
                day.setTimeInMillis(period[0]);
                for (int i = 1; i <= days; i++) {
                    range[0][i] = day.getTimeInMillis();
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    range[1][i] = Math.min(day.getTimeInMillis(), period[1]);
                }
                return range;
            }
            case MONTH: {
                // Six billing periods, the oldest first.
                long[][] range = new long[2][PERIODS_PER_PAGE + 1];
                for (int i = 1; i <= PERIODS_PER_PAGE; i++) {
                    long[] period = getPeriod(back * PERIODS_PER_PAGE + PERIODS_PER_PAGE - i);
                    range[0][i] = period[0];
                    range[1][i] = period[1];
                }
                range[0][0] = range[0][1];
                range[1][0] = range[1][PERIODS_PER_PAGE];
                return range;
            }
            default: {
                long[] period = getPeriod(back);
                return new long[][]{{period[0]}, {period[1]}};
            }
        }
    }

    /**
     * {start, end} of the billing period that lies the given number of periods before the current
     * one: monthly from the plan's bill day, or, for a plan that runs from a start date, in steps
     * of its length in days.
     */
    long[] getPeriod(int back) {
        Calendar now = Calendar.getInstance();
        if (plan.getResetType() == 2 && plan.getCycle_duration_days() > 0) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(plan.getResetStartTime());
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_MONTH, plan.getCycle_duration_days());
            while (!end.after(now)) {
                start.add(Calendar.DAY_OF_MONTH, plan.getCycle_duration_days());
                end.add(Calendar.DAY_OF_MONTH, plan.getCycle_duration_days());
            }
            start.add(Calendar.DAY_OF_MONTH, -back * plan.getCycle_duration_days());
            end.add(Calendar.DAY_OF_MONTH, -back * plan.getCycle_duration_days());
            return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
        }
        int resetDay = plan.getPostpaidBilldate() > 0 ? plan.getPostpaidBilldate() : TimeUtils.getDefaultResetDay();
        long[] period = TimeUtils.getCurrentPeriod(now, resetDay);
        for (int i = 0; i < back; i++) {
            now.setTimeInMillis(period[0] - 1);
            period = TimeUtils.getCurrentPeriod(now, resetDay);
        }
        return period;
    }

    /** The log table of a usage type. */
    public static String getTable(UsageType type) {
        return type == UsageType.CALL ? "calls_v2" : type == UsageType.SMS ? "sms_v3" : "data";
    }

    /** What a record counts: a call's started minutes, the messages, the bytes. */
    static String getAmount(UsageType type) {
        return type == UsageType.CALL ? "((duration_answer + 59999) / 60000)" : type == UsageType.SMS ? "amount" : "bytes";
    }

    /** What the top-used chart groups by: the number, or for data the network (1 mobile, 2 Wi-Fi). */
    static String getKey(UsageType type) {
        return type == UsageType.DATA ? "network" : "number";
    }

    /** The usage of each bar of the range (index 0, the whole page, included). */
    public long[] getUsage(CallLogDatabase db, UsageType type, long[][] range) {
        long[] usage = new long[range[0].length];
        for (int i = 0; i < usage.length; i++) {
            Cursor c = db.query(getTable(type), new String[]{"sum(" + getAmount(type) + ")"}, "date >= ? and date < ?",
                    new String[]{String.valueOf(range[0][i]), String.valueOf(range[1][i])}, null, null, null);
            try {
                usage[i] = c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        }
        return usage;
    }

    /** Key and usage of the records of the page, the most used first. */
    public Cursor queryTopUsed(CallLogDatabase db, UsageType type, long[][] range) {
        return db.query(getTable(type), new String[]{"min(date) as _id", getKey(type) + " as key", "sum(" + getAmount(type) + ") as total"},
                "date >= ? and date < ?", new String[]{String.valueOf(range[0][0]), String.valueOf(range[1][0])},
                getKey(type), "total desc", null);
    }
}
