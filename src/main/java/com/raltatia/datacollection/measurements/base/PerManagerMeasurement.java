package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

/**
 * Reads the default SIM's {@link PerManagerState}; null without a TelephonyManager.
 */
public class PerManagerMeasurement {
    public PerManagerState state;

    public void start(MeasurementContext context) {
        TelephonyManager telephonyManager = SubscriptionTelephonyProvider.Holder.INSTANCE
                .getDefaultTelephonyManager(AppContextHolder.context);
        state = telephonyManager != null ? new PerManagerState(telephonyManager) : null;
    }

    public MeasurementResult getResult() {
        return state;
    }
}
