package app.event.monitor;

import android.content.Intent;

/**
 * Receives the raw ACTION_BATTERY_CHANGED intent. Reading its extras is left to the listener.
 */
public interface BatteryListener {

    /**
     * Notify listeners about battery status changes
     *
     * @param intent the intent that was sent by Android framework
     */
    void onBatteryChanged(Intent intent);
}
