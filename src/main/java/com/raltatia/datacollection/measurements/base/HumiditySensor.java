/*
 * Runs the shared SensorMeasurement logic against the relative-humidity sensor, keeping readings
 * in HumiditySensorValues and asking for a time budget of 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;

public class HumiditySensor extends SensorMeasurement {

    public HumiditySensor() {
        super(new HumiditySensorValues());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.HUMIDITY;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }
}
