/*
 * Forwards data connection state and network type pairs to DataConnectionStateListener callbacks.
 * LISTEN_DATA_CONNECTION_STATE is added to the phone-state mask when the first listener arrives
 * and dropped when the last one leaves. PhoneStateObservable delivers the two-argument callback to
 * handleDataConnectionState on a worker thread, and both values pass through unchanged.
 */
package app.event.monitor;

import android.telephony.PhoneStateListener;

import com.tm.netperform.Logger;

public class DataConnectionObservable extends PhoneStateObservable<DataConnectionStateListener> {

    DataConnectionObservable() {
    }

    @Override
    public void handleDataConnectionState(int state, int networkType) {
        notifyConnectionChanged(state, networkType);
    }

    protected void notifyConnectionChanged(int state, int networkType) {
        for (DataConnectionStateListener listener : getListeners()) {
            listener.onDataConnectionStateChanged(state, networkType);
        }
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register RODataConnectionStateChangedListener");
        registerListener(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister RODataConnectionStateChangedListener");
        unregisterListener(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }
}
