/*
 * Placeholder measurement of type EMPTY that collects nothing. start does nothing, and getResult
 * marks the measurement finished and returns null, so callers must accept a null result.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class EmptyMeasurement extends Measurement implements DataProvider {

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementType getType() {
        return com.raltatia.datacollection.measurements.MeasurementType.EMPTY;
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return null;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        // no-op
    }

}
