/*
 * Counts step-detector events through SensorTriggerMeasurement, supplying the sensor type, a 2000
 * ms window and a shared result builder.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementType;

public class StepCounterMeasurement extends SensorTriggerMeasurement implements DataProvider {

    @Override
    public int getSensorType() {
        return Sensor.TYPE_STEP_DETECTOR;
    }

    /**
     * Lazily creates one static StepCounterData and returns the same object to every instance and
     * call, so all step measurements write into one shared builder.
     */
    @Override
    public DurationSetter getResultBuilder() {
        if (StepCounterData.instance == null) {
            StepCounterData.instance = new StepCounterData();
        }
        return StepCounterData.instance;
    }

    @Override
    public int getTimeRequired() {
        // Asks for a 2000 ms window in which to collect step events.
        return 2000;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.STEP_OCCURRED;
    }
}
