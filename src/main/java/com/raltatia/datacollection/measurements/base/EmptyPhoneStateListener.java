/*
 * A TelephonyStateListener that ignores both callbacks and reports no values: both cell values are
 * null and the network name is an empty string, so a caller can hold a listener that never
 * changes.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

public class EmptyPhoneStateListener implements TelephonyStateListener {
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {

    }

    @Override
    public void onSignalStrengthChanged(SignalStrength signalStrength) {

    }

    @Override
    public Integer getCellValue() {
        return null;
    }

    @Override
    public Integer getSecondaryValue() {
        return null;
    }

    @Override
    public String getNetworkName() {
        return "";
    }
}
