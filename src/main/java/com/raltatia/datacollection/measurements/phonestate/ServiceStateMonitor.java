/*
 * Keeps the latest ServiceState for each TelephonyManager in ServiceStateMeasurement.cellStates.
 * It also mirrors the newest update from any subscription into ServiceStateMeasurement.state.
 * BaseMonitor registers one listener per manager with LISTEN_SERVICE_STATE on the monitor's
 * handler thread.
 */
package com.raltatia.datacollection.measurements.phonestate;

import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateValues;

public class ServiceStateMonitor extends BaseMonitor {

    @Override
    public PhoneStateListener createListener(final TelephonyManager tm) {
        return new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                String message = "onServiceStateChanged() called with: serviceState = [" + serviceState + "]";
                message += " From thread: " + Thread.currentThread().getId();
                message += " isMainThread [" + (Looper.myLooper() == Looper.getMainLooper()) + "]";
                message.toString();
                ServiceStateValues state;
                // An existing entry is updated in place, so code holding that object sees the
                // change. Otherwise a new entry with the same fields is created and stored.
                if (ServiceStateMeasurement.cellStates.containsKey(tm)) {
                    state = (ServiceStateValues) ServiceStateMeasurement.cellStates.get(tm);
                    state.serviceState = serviceState;
                    state.time = System.currentTimeMillis();
                } else {
                    state = new ServiceStateValues();
                    state.serviceState = serviceState;
                    state.time = System.currentTimeMillis();
                    ServiceStateMeasurement.cellStates.put(tm, state);
                }

                // Whichever subscription reported last becomes the shared state.
                ServiceStateMeasurement.state = state;
            }
        };
    }

    /**
     * Entries stay in cellStates after stop; nothing is cleared here.
     */
    @Override
    public void onListenerRemoved(TelephonyManager tm) {

    }

    @Override
    public int getListenFlags() {
        return PhoneStateListener.LISTEN_SERVICE_STATE;
    }

    @Override
    public String getMonitorName() {
        return "ServiceStateMonitor";
    }

    public static final class ServiceStateMonitorHolder {
        /**
         * Created on first access to the holder class, and its handler thread starts at that
         * point.
         */
        public static final ServiceStateMonitor INSTANCE = new ServiceStateMonitor();
    }
}
