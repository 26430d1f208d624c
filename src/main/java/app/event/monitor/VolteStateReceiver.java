/*
 * Registers through LocalBroadcastManager rather than the Context, so only broadcasts sent
 * in-process through that manager arrive. For that reason it overrides the hooks without using the
 * base registerReceiver and unregisterReceiver. handleBroadcast drops intents lacking an action,
 * extras or either required key, then passes a timestamp and a state name to every listener.
 */
package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.CoreMediator;
import com.tm.netperform.Logger;

/**
 * Forwards VoLTE service state broadcasts to VolteStateListener listeners. The receiver is
 * attached only while at least one listener is registered.
 */
public class VolteStateReceiver extends BroadcastMonitor<VolteStateListener> {
    /**
     * Intent action
     */
    private static final String VOLTE_SERVICE_STATE_ROAMING_CHANGED_ACTION = "com.ro.tmc.volte.ssc";

    /**
     * Public, unlike the other monitors' constructors.
     */
    public VolteStateReceiver(Context context) {
        super(context);
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {

        if (intent == null) {
            return;
        }
        try {
            String action = intent.getAction();
            // Guards the equals call below against a null action.
            if (action == null) {
                return;
            }
            // Intents without any extras are dropped before the individual key checks.
            if (intent.getExtras() == null) {
                return;
            }
            if (action.equals(VOLTE_SERVICE_STATE_ROAMING_CHANGED_ACTION)) {

                // Both keys must be present; a missing one drops the event instead of falling back
                // to a default.
                if (!intent.hasExtra("EXTRA_VOLTE_SSI") ||
                        !intent.hasExtra("EXTRA_VOLTE_TIMESTAMP")) {
                    return;
                }

                String name = intent.getStringExtra("EXTRA_VOLTE_SSI");

                // A key stored with a null value becomes the literal text "null", so listeners
                // never receive a null name.
                if (name == null) {
                    name = "null";
                }

                // The key is known to exist here, so 0 results only when the stored value is not a
                // long.
                long timestamp = intent.getLongExtra("EXTRA_VOLTE_TIMESTAMP", 0L);

                notifyVolteState(timestamp, name);
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    /**
     * Unregisters from the same LocalBroadcastManager used in onFirstListenerAdded; the base
     * unregisterReceiver would address the Context instead.
     */
    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROVoLteServiceStateChangedListener");

        /* Unregister */
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    protected void notifyVolteState(long timestamp, String name) {
        for (VolteStateListener listener : getListeners()) {
            listener.onVolteStateChanged(timestamp, name);
        }
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROVoLteServiceStateChangedListener");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VOLTE_SERVICE_STATE_ROAMING_CHANGED_ACTION);
        // Intents with this second action pass the filter but match no branch in handleBroadcast,
        // so nothing is notified for them.
        intentFilter.addAction("com.ro.tmc.tc");

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }
}
