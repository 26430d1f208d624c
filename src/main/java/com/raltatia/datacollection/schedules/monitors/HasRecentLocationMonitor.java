package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.phonestate.Monitor;

/**
 * Enables the HAS_RECENT_LOCATION event. It fires once: triggered stays set until the monitor is
 * stopped and started again.
 */
public class HasRecentLocationMonitor implements Monitor {
    public static volatile boolean enabled;
    public static volatile boolean triggered;
    public static final HasRecentLocationMonitor INSTANCE = new HasRecentLocationMonitor();

    @Override
    public synchronized void start() {
        if (!enabled) {
            triggered = false;
            enabled = true;
        }
    }

    @Override
    public void stop() {
        enabled = false;
    }
}
