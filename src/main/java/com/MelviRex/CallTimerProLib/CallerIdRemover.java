package com.MelviRex.CallTimerProLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Takes the caller-ID overlay off the screen when it is touched or when the call timer sends
 * "actremcalid" (off-hook, idle, or 7 s after dialling).
 */
public class CallerIdRemover extends BroadcastReceiver {

    /** The overlay's root view, which hands touches to its remover. */
    public interface CallerIdLayout {
        void setCallerIdRemover(CallerIdRemover remover);
    }

    private final View view;

    public CallerIdRemover(View view) {
        this.view = view;
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(this, new IntentFilter("actremcalid"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        remove();
    }

    public void remove() {
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(this);
        if (view.getWindowToken() != null) {
            ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        }
    }
}
