package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes a small window when the app asks it to (local broadcast "action_finish_fa").
 */
class FinishBroadcastReceiver extends BroadcastReceiver {
    private final Activity activity;

    FinishBroadcastReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
