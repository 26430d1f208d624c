/*
 * Relays the system broadcast for a change in background data restriction to
 * RestrictBackgroundListener callbacks. The first-listener hook registers a receiver for that one
 * action, but only while the restrict-background feature flag is on. The last-listener hook
 * unregisters it. Each matching broadcast calls every listener with no arguments, so a listener
 * has to query the current restriction itself.
 */
package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.core.CoreMediator;

import com.tm.netperform.Logger;

public class BackgroundRestrictionObservable extends BroadcastMonitor<RestrictBackgroundListener> {

    BackgroundRestrictionObservable(Context context) {
        super(context);
        // The inherited tag is extended, not replaced, so log lines carry the inherited prefix
        // followed by the full class name.
        tag += BackgroundRestrictionObservable.class.getName();
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            Logger.log(tag, "onReceive: " + action);

            // A null action makes the String switch throw NullPointerException, which the catch
            // below logs instead of letting it leave the receiver.
            switch (action) {
                case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
                    notifyListeners();
                    break;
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
        if (CoreMediator.getFeatureFlags().isRestrictBackgroundEnabled()) {
            registerReceiver(new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        }
    }

    private synchronized void notifyListeners() {
        for (RestrictBackgroundListener listener : getListeners()) {
            listener.onRestrictBackgroundChanged();
        }
    }
}
