package app.core.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.net.info.Clock;

/**
 * The battery as the platform last announced it (the sticky ACTION_BATTERY_CHANGED broadcast):
 * level, scale, plug type and charging status, read when this object is made.
 */
public class BatteryStatus {

    private final long timestamp;
    private final int level;
    private final int scale;
    private final int plugged;
    private final int status;

    public BatteryStatus(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        timestamp = Clock.now();
        level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        plugged = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    /** The battery section of a measurement: bat{level#scale#plugged#status#time}. */
    public String getReport() {
        return "bat{" + level + "#" + scale + "#" + plugged + "#" + status + "#" + timestamp + "}";
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        return level;
    }

    public int getScale() {
        return scale;
    }

    /** The charging status (BatteryManager.BATTERY_STATUS_*). */
    public int getStatus() {
        return status;
    }

    /** The power source (BatteryManager.BATTERY_PLUGGED_*; 0 on battery). */
    public int getPlugged() {
        return plugged;
    }
}
