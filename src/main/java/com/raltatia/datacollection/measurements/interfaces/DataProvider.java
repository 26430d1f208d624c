package com.raltatia.datacollection.measurements.interfaces;

/**
 * A measurement whose result is read once its time has passed.
 */
public interface DataProvider {
    MeasurementResult getResult();
}
