package app.event.monitor;

import app.core.power.IdleState;
import app.core.power.PowerSaveState;

/**
 * Interface class for power information changes in doze and power save mode
 *
 */
public interface PowerStateListener {

    /**
     * Notify listeners about device doze mode changes
     *
     * @param v the doze mode (FULL mode is for Android Marshmallow, Light mode for Android N)
     */
    void onIdleModeChanged(IdleState v);

    /**
     * Notify listeners about device power save mode changes
     *
     * @param v the value that indicates power save mode state
     */
    void onPowerSaveChanged(PowerSaveState v);
}
