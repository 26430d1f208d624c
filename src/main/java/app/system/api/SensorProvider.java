/*
 * Looks up a default sensor by type and registers or unregisters a SensorEventListener for it.
 */
package app.system.api;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorProvider {

    Sensor getDefaultSensor(int type);

    void unregisterSensorListener(SensorEventListener listener);

    void registerSensorListener(SensorEventListener listener, Sensor sensor, int offMillis);
}
