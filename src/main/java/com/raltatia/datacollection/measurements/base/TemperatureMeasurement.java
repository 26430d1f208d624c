/*
 * An ambient temperature measurement taking 1000 time units: it names the temperature measurement
 * type and Android's ambient temperature sensor, and gives SensorMeasurement a TemperatureSensor
 * to hold the readings.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementType;

public class TemperatureMeasurement extends SensorMeasurement {
    @Override
    public MeasurementType getType() {
        return MeasurementType.TEMPERATURE;
    }

    @Override
    public int getTimeRequired() {
        return 1000;
    }

    /**
     * TYPE_AMBIENT_TEMPERATURE exists only from API 14, which is what the annotation marks.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getSensorType() {
        return Sensor.TYPE_AMBIENT_TEMPERATURE;
    }

    public TemperatureMeasurement() {
        super(new TemperatureSensor());
    }
}
