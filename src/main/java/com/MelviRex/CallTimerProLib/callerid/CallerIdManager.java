package com.MelviRex.CallTimerProLib.callerid;

import android.content.Context;

import obvovio.calltimer.Numbering.NumberingFactory;

/**
 * Whether the caller ID can work here: the user's country has a number plan and its data is there.
 */
public class CallerIdManager {

    private final Context context;

    private CallerIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CallerIdManager getInstance(Context context) {
        return new CallerIdManager(context);
    }

    public boolean isEnabled() {
        NumberingFactory.BaseNumbering numbering = NumberingFactory.createNumbering(context);
        return numbering.isEnabled() && numbering.isInDatabase();
    }

    /** Two lines as the caller ID shows them, for the screen that turns it on. */
    public String[] getSamples() {
        return new String[]{context.getString(com.gary.NoTePases.R.string.CallerIdSample1),
                context.getString(com.gary.NoTePases.R.string.CallerIdSample2)};
    }

    /** True when the user's country's number plan needs the user's own area code. */
    public boolean needsAreaCode() {
        NumberingFactory.BaseNumbering numbering = NumberingFactory.createNumbering(context);
        return numbering.isEnabled() && numbering.isAreaCodeBased();
    }

    /** The stored area code (the caller-ID tool's "sp_tl_cl_id_cd"), 0 when there is none. */
    public int getAreaCode() {
        return Math.max(0, context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getInt("sp_tl_cl_id_cd", 0));
    }

    public static PhoneConfigResult getConfig(Context context) {
        return new PhoneConfigResult(NumberingFactory.createNumbering(context));
    }

    /** The number plan of the user's country: whether there is one, and whether its data is there. */
    public static class PhoneConfigResult {
        private final NumberingFactory.BaseNumbering numbering;

        PhoneConfigResult(NumberingFactory.BaseNumbering numbering) {
            this.numbering = numbering;
        }

        public boolean isSupported() {
            return numbering.isEnabled();
        }

        public boolean isEnabled() {
            return numbering.isEnabled() && numbering.isInDatabase();
        }

        public boolean needsUpdate() {
            return !numbering.isInDatabase();
        }

        /** The plan is read from its data files as it stands: there is nothing to build, only to find. */
        public boolean createTables() {
            return numbering.isInDatabase();
        }
    }
}
