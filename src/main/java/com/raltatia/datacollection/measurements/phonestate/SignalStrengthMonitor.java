/*
 * Feeds signal strength changes into SignalStrengthMeasurement. Each callback updates the
 * SignalStrengthInfo that getSignalInfo returns for its TelephonyManager, and makes that info the
 * defaultSignalInfo. Stopping shuts down the executor of each manager's info object.
 */
package com.raltatia.datacollection.measurements.phonestate;

import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.base.SignalStrengthInfo;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;

public class SignalStrengthMonitor extends BaseMonitor {

    @Override
    public PhoneStateListener createListener(final TelephonyManager tm) {
        return new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                String message = "onSignalStrengthsChanged() called with: signalStrength = [" + signalStrength + "]";
                message += " From thread: " + Thread.currentThread().getId();
                message += " isMainThread [" + (Looper.myLooper() == Looper.getMainLooper()) + "]";
                message.toString();
                SignalStrengthInfo info = SignalStrengthMeasurement.getSignalInfo(tm);
                info.updateSignal(signalStrength, tm);
                // The subscription that reported last becomes the default.
                SignalStrengthMeasurement.defaultSignalInfo = info;
            }
        };
    }

    @Override
    public void onListenerRemoved(TelephonyManager tm) {
        // Called by BaseMonitor.stop after this manager's listener has been unregistered.
        SignalStrengthMeasurement.getSignalInfo(tm).shutdownExecutor();
    }

    @Override
    public int getListenFlags() {
        return PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
    }

    @Override
    public String getMonitorName() {
        return "SignalStrengthMonitor";
    }

    public static final class SignalStrengthMonitorHolder {
        /**
         * Created on first access to the holder class, which also starts its handler thread.
         */
        public static final SignalStrengthMonitor INSTANCE = new SignalStrengthMonitor();
    }
}
