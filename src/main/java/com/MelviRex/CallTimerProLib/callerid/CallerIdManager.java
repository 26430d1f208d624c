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
}
