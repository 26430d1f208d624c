package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.events.DeviceEvent.ConnectionState;

public class PowerConnectionMeasurement
    extends BatteryInfo {

    @Override
    public ConnectionState getPowerState() {
        // Any nonzero plug value counts as connected, whatever the power source.
        return batteryPlugged != 0 ? ConnectionState.POWER_CONNECTED
            : ConnectionState.POWER_DISCONNECTED;
    }
}
