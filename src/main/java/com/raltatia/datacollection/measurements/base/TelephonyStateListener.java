/*
 * Callback contract for receiving signal-strength and service-state changes and for reporting a
 * network name and two integer values.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

public interface TelephonyStateListener {
    String getNetworkName();
    Integer getCellValue();
    Integer getSecondaryValue();
    void onSignalStrengthChanged(SignalStrength signalStrength);
    void onServiceStateChanged(ServiceState serviceState);
}
