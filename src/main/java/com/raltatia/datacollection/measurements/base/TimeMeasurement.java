/*
 * Records one timestamp per start: the instruction's own timestamp when there is one, else the
 * current wall-clock time in milliseconds. getResult calls finish and returns that TimeRecord.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class TimeMeasurement extends Measurement implements DataProvider {

    public TimeRecord timeResult;

    @Override
    public void start(MeasurementContext instruction) {
        String message = "perform() called with: instruction = [" + instruction + "]";
        timeResult = new TimeRecord();
        // Only a non-null instruction with a positive timestamp is used; for example 1500 is kept,
        // while 0, a negative value or a null instruction fall back to System.currentTimeMillis().
        timeResult.timestamp = instruction != null && instruction.timestamp > 0
                ? instruction.timestamp : System.currentTimeMillis();
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return timeResult;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.TIME;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
