package com.raltatia.datacollection.measurements.core;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

/**
 * The core reading that the daily upload dispatches.
 */
public class CoreMeasurement extends Measurement implements DataProvider {
    public CoreMeasurementResult result;

    @Override
    public void start(MeasurementContext context) {
        result = new CoreMeasurementResult();
    }

    @Override
    public MeasurementResult getResult() {
        if (result == null) {
            result = new CoreMeasurementResult();
        }
        finish();
        CoreMeasurementResult current = result;
        result = null;
        return current;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }
}
