package com.MelviRex.CallTimerProLib.hangupdialog;

import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.MelviRex.util.AppHelper;

import obvovio.calltimer.hangup.HangUpDialogController;

public class HangUpDialogReceiver extends WakefulBroadcastReceiver {

    private AppHelper dataHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        dataHelper = AppHelper.getInstance(context);
        //start the service with the same extras we got
        Intent onCallIntent = new Intent(context, HangUpDialogService.class);
        onCallIntent.putExtras(intent.getExtras());
        // Holds a wake lock until the service passes this intent to completeWakefulIntent, which
        // happens when the hang-up dialog is closed, or at once when no new dialog is shown.
        startWakefulService(context, onCallIntent);
        // The current screens' post-call summary decides by its own checks whether it shows.
        new HangUpDialogController(context, intent.getLongExtra("durationAnswerMs", 0), intent.getStringExtra("phoneNumber"));
    }
}
