/*
 * Runs the shared SensorMeasurement logic against the proximity sensor, keeping readings in
 * ProximitySensorValues and asking for a time budget of 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;

public class ProximitySensor extends SensorMeasurement {
    public ProximitySensor() {
        super(new ProximitySensorValues());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.PROXIMITY;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_PROXIMITY;
    }
}
