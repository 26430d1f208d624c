/*
 * Forwards each ACTION_BATTERY_CHANGED broadcast, unchanged, to BatteryListener listeners. The
 * receiver is registered for that one action in onFirstListenerAdded and removed in
 * onLastListenerRemoved.
 */
package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.CoreMediator;

public class BatteryReceiver extends BroadcastMonitor<BatteryListener> {
    BatteryReceiver(Context context) {
        super(context);
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        if (intent == null)
            return;
        // A null action throws inside the try and is logged instead of reaching the platform.
        try {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                notifyBatteryChanged(intent);
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    void onLastListenerRemoved() {
        unregisterReceiver();
    }

    @Override
    void onFirstListenerAdded() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(intentFilter);
    }

    /**
     * Synchronized on the receiver, so two notification passes never interleave.
     */
    private synchronized void notifyBatteryChanged(Intent intent) {
        for(BatteryListener listener : getListeners()) {
            listener.onBatteryChanged(intent);
        }
    }

}
