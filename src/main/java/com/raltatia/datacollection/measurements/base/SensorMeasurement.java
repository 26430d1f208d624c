/*
 * Base for measurements that read one value from a single Android sensor. start looks up the
 * default sensor for the subclass's getSensorType and registers this object at the fastest rate.
 * The first onSensorChanged copies the accuracy and first value into state and unregisters.
 * getResult also unregisters, so the listener is removed whether or not a reading arrived; the
 * registered flag keeps registration and removal to one each per cycle.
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

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SensorMeasurement extends Measurement implements DataProvider, SensorEventListener {
    /**
     * True while this object counts as registered with the sensor manager; compareAndSet keeps two
     * threads from both registering or both unregistering.
     */
    public final AtomicBoolean registered = new AtomicBoolean(false);
    public SensorManager sensorManager;

    public SensorValues state;

    public SensorMeasurement(SensorValues arrayResult) {
        state = arrayResult;
    }

    @Override
    public void start(MeasurementContext context) {
        // A second start while still registered does nothing.
        if (registered.compareAndSet(false, true)) {
            SensorManager sm = (SensorManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager = sm;
            boolean isSensorRegistered = false;
            if (sm != null) {
                Sensor sensor = sensorManager.getDefaultSensor(getSensorType());
                if (sensor != null) {
                    isSensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }

            // Cleared when there is no sensor service, no such sensor, or registration fails, so
            // stopListening skips unregistering and a later start can try again.
            if (!isSensorRegistered) {
                registered.set(false);
            }
        }
    }

    /**
     * A Sensor type constant, passed to getDefaultSensor.
     */
    public abstract int getSensorType();

    @Override
    public MeasurementResult getResult() {
        stopListening();
        finish();
        return state;
    }

    public final void stopListening() {
        if (registered.compareAndSet(true, false)) {
            // Covers a flag that is true while no manager is cached.
            if (sensorManager == null) {
                sensorManager = (SensorManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            } else {
                // Restores the flag when no manager can be found, so the listener stays counted as
                // registered for a later attempt.
                registered.set(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        state.accuracy = event.accuracy;
        // An event with no values is stored as 0.
        state.value = event.values.length > 0 ? event.values[0] : 0;
        stopListening();
    }
}
