package app.platform.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.system.api.SensorProvider;

/**
 * {@link SensorProvider} on the platform's SensorManager; the listener's rate is one of the
 * SensorManager.SENSOR_DELAY_* values or a period in microseconds, as the platform takes it.
 */
class SensorDataProvider implements SensorProvider {

    private final SensorManager manager;

    SensorDataProvider(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public Sensor getDefaultSensor(int type) {
        return manager.getDefaultSensor(type);
    }

    @Override
    public void unregisterSensorListener(SensorEventListener listener) {
        manager.unregisterListener(listener);
    }

    @Override
    public void registerSensorListener(SensorEventListener listener, Sensor sensor, int offMillis) {
        manager.registerListener(listener, sensor, offMillis);
    }
}
