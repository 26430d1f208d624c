package com.raltatia.datacollection.measurements.interfaces;

import android.telephony.TelephonyManager;

import java.util.Map;

/**
 * A measurement with one result per SIM's TelephonyManager.
 */
public interface PerManagerProvider {
    Map<TelephonyManager, MeasurementResult> getResultsByManager();
}
