package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.phonestate.Monitor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Enables the LACKS_RECENT_LOCATION event, raised by every location measurement that finds no
 * recent location.
 */
public class LacksRecentLocationMonitor implements Monitor {
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    public static final LacksRecentLocationMonitor INSTANCE = new LacksRecentLocationMonitor();

    @Override
    public void start() {
        enabled.set(true);
    }

    @Override
    public void stop() {
        enabled.set(false);
    }
}
