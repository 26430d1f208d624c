/*
 * Runnable posted by FiveGMeasurement.getResult to the handler thread; it reads owner.listener
 * when it runs and stops it with LISTEN_NONE.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.PhoneStateListener;

public class StopListeningTask implements Runnable {
    public final FiveGMeasurement owner;

    public StopListeningTask(FiveGMeasurement owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.telephonyManager.listen(owner.listener, PhoneStateListener.LISTEN_NONE);
    }
}
