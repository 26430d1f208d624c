package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.AppContextHolder;

/**
 * A receiver of the SDK: it makes sure the SDK has its context, then handles the intent.
 */
public abstract class MonitorReceiver extends BroadcastReceiver {
    public abstract String getReceiverName();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void handleIntent(Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        AppContextHolder.init(context);
        handleIntent(intent);
    }
}
