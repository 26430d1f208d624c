package com.raltatia.datacollection.measurements.base;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers the 5G measurement's listener for service state and signal strength; run on the
 * measurement's handler thread so the callbacks arrive there. {@link StopListeningTask} removes it.
 */
public class StartListeningTask implements Runnable {
    public final FiveGMeasurement owner;
    public final TelephonyManager telephonyManager;

    public StartListeningTask(FiveGMeasurement owner, TelephonyManager telephonyManager) {
        this.owner = owner;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void run() {
        owner.listener = owner.new PhoneStateMonitor();
        telephonyManager.listen(owner.listener,
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
}
