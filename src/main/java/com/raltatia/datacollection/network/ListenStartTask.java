/*
 * Runnable that runs on the detector's handler thread and creates a ServiceStateListener bound to
 * the detector. It stores that listener in the detector's shared phoneStateListener field and
 * subscribes it to service-state changes. When the telephony manager is null it does nothing and
 * leaves that field unchanged.
 */
package com.raltatia.datacollection.network;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers the {@link NetworkStateDetector.ServiceStateListener}.
 */
public class ListenStartTask implements Runnable {

    public final NetworkStateDetector detector;
    public final TelephonyManager telephony;

    public ListenStartTask(NetworkStateDetector detector,
                           TelephonyManager telephony) {
        this.detector = detector;
        this.telephony = telephony;
    }

    @Override
    public void run() {
        //noinspection ConstantConditions
        if (telephony != null) {
            // The listener is stored on the detector before subscribing so ListenStopTask can
            // later unregister this same instance.
            detector.phoneStateListener = new NetworkStateDetector.ServiceStateListener(detector);
            telephony.listen(detector.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }
}
