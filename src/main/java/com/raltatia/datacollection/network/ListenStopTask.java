/*
 * Runnable posted by NetworkStateDetector.stop that unsubscribes the listener held in the
 * detector's phoneStateListener field by passing LISTEN_NONE. It relies on ListenStartTask having
 * stored that listener first, and does nothing when the telephony manager is null.
 */
package com.raltatia.datacollection.network;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Unregisters the {@link NetworkStateDetector.ServiceStateListener}.
 */
public class ListenStopTask implements Runnable {

    public final NetworkStateDetector detector;
    public final TelephonyManager telephony;

    public ListenStopTask(NetworkStateDetector detector,
                          TelephonyManager telephony) {
        this.detector = detector;
        this.telephony = telephony;
    }

    @Override
    public void run() {
        //noinspection ConstantConditions
        if (telephony != null) {
            telephony.listen(detector.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
