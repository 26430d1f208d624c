/*
 * Relays package install and removal broadcasts to IntentListener listeners. Removals, whether a
 * full package removal or a UID removal, go to onIntentReceived. Additions go to onIntentCleared.
 * The filter is registered in onFirstListenerAdded and removed in onLastListenerRemoved. Any
 * exception while handling is logged.
 */
package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import com.tm.netperform.Logger;

public class PackageReceiver extends BroadcastMonitor<IntentListener> {
    PackageReceiver(Context context) {
        super(context);

        // The inherited log tag is extended with the fully qualified class name.
        tag = tag + PackageReceiver.class.getName();
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        if (intent == null)
            return;

        try {
            String action = intent.getAction();

            Logger.log(tag, "onReceive: " + action);

            // A String switch throws on a null action; the catch below logs it.
            switch (action) {
                // Both removal actions fall through to the same notification.
                case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                case Intent.ACTION_UID_REMOVED:
                    notifyPackageRemoved(intent);
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    notifyPackageAdded(intent);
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

    /**
     * Synchronized so removal and addition passes on this receiver never interleave.
     */
    private synchronized void notifyPackageRemoved(Intent intent) {
        for (IntentListener listener : getListeners()) {
            listener.onIntentReceived(intent);
        }
    }

    @Override
    void onFirstListenerAdded() {
        IntentFilter intentFilter = new IntentFilter();

        // Below API 14 the full-removal action is not added, so only UID removals report removals.
        if (DeviceInfo.getSdkVersion() >= 14) {
            intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        }

        intentFilter.addAction(Intent.ACTION_UID_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_INSTALL is accepted by the filter but has no case in handleBroadcast, so it is
        // ignored.
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        // With a data scheme set, the filter matches only intents whose data URI uses the package
        // scheme.
        intentFilter.addDataScheme("package");

        registerReceiver(intentFilter);
    }

    /**
     * Additions are delivered through onIntentCleared, not onIntentReceived.
     */
    private synchronized void notifyPackageAdded(Intent intent) {
        for (IntentListener listener : getListeners()) {
            listener.onIntentCleared(intent);
        }
    }
}
