/*
 * Passes telephony ServiceState updates to ServiceStateListener callbacks. LISTEN_SERVICE_STATE is
 * added to the phone-state mask on the first listener and removed on the last.
 * PhoneStateObservable hands each update to handleServiceState on a worker thread, and every
 * listener receives the same ServiceState object.
 */
package app.event.monitor;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.tm.netperform.Logger;

public class ServiceStateObservable extends PhoneStateObservable<ServiceStateListener> {

    ServiceStateObservable() {
    }

    @Override
    public void handleServiceState(ServiceState serviceState) {
        notifyServiceState(serviceState);
    }

    protected void notifyServiceState(ServiceState serviceState) {
        for (ServiceStateListener listener : getListeners()) {
            listener.onServiceStateChanged(serviceState);
        }
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROServiceStateChangedListener");
        registerListener(PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROServiceStateChangedListener");
        unregisterListener(PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
