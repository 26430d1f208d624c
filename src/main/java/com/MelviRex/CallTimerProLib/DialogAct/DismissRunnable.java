package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;

/**
 * Closes a small window when its time is up.
 */
class DismissRunnable implements Runnable {
    private final Activity activity;

    DismissRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
