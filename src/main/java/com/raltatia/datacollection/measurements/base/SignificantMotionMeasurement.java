/*
 * Sensor-trigger measurement for Sensor.TYPE_SIGNIFICANT_MOTION that hands the shared
 * SignificantMotionInfo to its base class as the result builder.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;

public class SignificantMotionMeasurement extends SensorTriggerMeasurement {

    @Override
    public MeasurementType getType() {
        return MeasurementType.SIGNIFICANT_MOTION;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_SIGNIFICANT_MOTION;
    }

    @Override
    public DurationSetter getResultBuilder() {
        // Creates the shared instance on first use. Every call then resets its duration to 2000,
        // matching getTimeRequired and replacing any duration set earlier.
        if (SignificantMotionInfo.instance == null) {
            SignificantMotionInfo.instance = new SignificantMotionInfo();
        }
        SignificantMotionInfo instance =
                SignificantMotionInfo.instance;
        instance.duration = 2000L;
        return instance;
    }

    @Override
    public int getTimeRequired() {
        return 2000;
    }
}
