/*
 * Takes one device orientation reading by combining accelerometer and magnetometer data. start
 * registers for both sensors at UI rate, and onSensorChanged stores each sensor's latest values
 * and tries a rotation matrix. On the first success it writes azimuth, pitch and roll into the
 * current OrientationData and unregisters. getResult unregisters as well, clears the listening
 * flag, and returns that OrientationData, with whatever values it holds at that moment. The
 * listening flag stops start from registering the listener twice.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementType;

import java.util.concurrent.atomic.AtomicBoolean;

public class OrientationMeasurement extends Measurement
        implements DataProvider, SensorEventListener {

    /**
     * True while sensor listeners are registered; cleared on the first successful reading or in
     * getResult.
     */
    public final AtomicBoolean listening = new AtomicBoolean(false);
    public SensorManager sensorManager;
    public OrientationData orientation;
    /**
     * Start as zero vectors, which getRotationMatrix rejects as free fall, so no reading succeeds
     * until both sensors have reported.
     */
    public float[] accelerometerValues = new float[3];
    public float[] magnetometerValues = new float[3];

    @Override
    public void start(MeasurementContext instruction) {

        String message = "perform() called with: instruction = [" + instruction + "]";

        // Replaced even when the early return follows, so a repeated start drops the earlier
        // OrientationData and the result holds only values computed after it.
        orientation = new OrientationData();

        if (listening.get()) {
            return;
        }

        sensorManager = (SensorManager) AppContextHolder.context.getSystemService(
                Context.SENSOR_SERVICE);

        // If the sensor service is missing, nothing is registered, listening stays false, and
        // getResult returns an OrientationData with no reading.
        if (sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

            listening.set(true);
        }
    }

    @Override
    public MeasurementResult getResult() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        listening.set(false);

        finish();

        return orientation;
    }

    @Override
    public int getTimeRequired() {
        // Asks for 1000 ms of measurement time, which bounds how long the sensors have to deliver
        // a fix.
        return 1000;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.ORIENTATION;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        String message = "onSensorChanged() called with: event = [" + event + "]";

        // One listener receives both sensors, so the event's sensor type decides which cached
        // array to replace.
        int sensorType = event.sensor.getType();

        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }

        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values;
        }

        if (accelerometerValues != null && magnetometerValues != null) {

            // Output buffers for the 3x3 rotation and inclination matrices, stored row by row in
            // nine floats each.
            float[] R = new float[9];
            float[] I = new float[9];

            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues,
                    magnetometerValues);

            if (success) {
                float[] orientationMeasurements = new float[3];
                // getOrientation fills the array from R in radians.
                SensorManager.getOrientation(R, orientationMeasurements);

                // These measurements are azimuth, pitch and roll.
                orientation.azimuth = orientationMeasurements[0];
                orientation.pitch = orientationMeasurements[1];
                orientation.roll = orientationMeasurements[2];

                // Unregistering on the first success keeps that reading; later sensor changes are
                // not applied to orientation.
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
                listening.set(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
