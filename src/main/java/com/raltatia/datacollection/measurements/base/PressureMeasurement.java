/*
 * A pressure measurement taking 1000 time units: it names the pressure measurement type and
 * Android's pressure sensor type, and gives SensorMeasurement a PressureSensorDefinition to hold
 * and describe the readings.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;

public class PressureMeasurement extends SensorMeasurement {
    @Override
    public MeasurementType getType() {
        return MeasurementType.PRESSURE;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_PRESSURE;
    }

    public PressureMeasurement() {
        super(new PressureSensorDefinition());
    }
}
