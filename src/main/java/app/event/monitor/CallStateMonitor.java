package app.event.monitor;

import android.telephony.PhoneStateListener;

import com.tm.netperform.Logger;

/**
 * Observes {@link android.telephony.TelephonyManager#CALL_STATE_RINGING},
 * {@link android.telephony.TelephonyManager#CALL_STATE_OFFHOOK} and
 * {@link android.telephony.TelephonyManager#CALL_STATE_IDLE} caused by incoming, accepted and denied phone calls
 *
 */
public class CallStateMonitor extends PhoneStateObservable<CallStateListener> {

    CallStateMonitor() {
    }

    /**
     * Phone call state
     * @param v Call state
     * @param phoneNumber Phone number
     */
    @Override
    public void handleCallState(int v, String phoneNumber) {
        // Forwards the state and number unchanged. Repeated identical states are not filtered out.
        notifyCallStateChanged(v, phoneNumber);
    }

    /**
     * Notify listeners that call state has changed
     * @param v Call state
     * @param phoneNumber Phone number
     */
    protected void notifyCallStateChanged(int v, String phoneNumber) {
        for(CallStateListener listener : getListeners()) {
            listener.onCallStateChanged(v, phoneNumber);
        }
    }

    /**
     * Register the call state listener
     */
    @Override
    void onFirstListenerAdded() {
        // The LISTEN_CALL_STATE mask must match the one passed to unregisterListener, or the
        // subscription stays active.
        Logger.log(tag, "Register ROCallStateChangedListener");
        /* add call state changed listener */
        registerListener(Integer.valueOf(PhoneStateListener.LISTEN_CALL_STATE));

    }

    /**
     * Unregister the call state listener
     */
    @Override
    void onLastListenerRemoved() {
        // Uses the same mask as registration so exactly that subscription is removed.
        Logger.log(tag, "Unregister ROCallStateChangedListener");

        /* Remove the listener to unsubscribe */
        unregisterListener(Integer.valueOf(PhoneStateListener.LISTEN_CALL_STATE));
    }


}
