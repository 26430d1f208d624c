/*
 * Turns battery readings from BatteryInfo into a connection state: any nonzero batteryPlugged
 * value counts as power connected, zero as disconnected.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.models.events.ConnectionState;

public class PowerConnectionMeasurement
    extends BatteryInfo {

    @Override
    public ConnectionState getState() {
        return batteryPlugged != 0 ? ConnectionState.POWER_CONNECTED
            : ConnectionState.POWER_DISCONNECTED;
    }
}
