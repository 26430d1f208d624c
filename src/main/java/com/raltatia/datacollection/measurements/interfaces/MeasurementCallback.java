package com.raltatia.datacollection.measurements.interfaces;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;

/**
 * A measurement that a host runs: prepared with its context, its result read getDelayMillis() ms
 * after it ends.
 */
public interface MeasurementCallback {
    void prepare(MeasurementContext context);

    int getDelayMillis();

    MeasurementType getType();
}
