/*
 * Produces a DeviceBootState as its result, created at start with no further work. The boot or
 * shutdown state is resolved only later, each time getState is called on that result.
 * getTimeRequired is 0.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class DeviceOnOffMeasurement extends Measurement implements DataProvider {
    public DeviceBootState bootState;

    public DeviceOnOffMeasurement() {
    }

    @Override
    public void start(MeasurementContext context) {
        bootState = new DeviceBootState();
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        // Null if start has not run.
        return bootState;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.DEVICE_ON_OFF;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
