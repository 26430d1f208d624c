package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.phonestate.Monitor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Enables the SIGNIFICANT_LOCATION_AND_TIME_CHANGE event, raised by a location measurement whose
 * fix is over 30 m and at least 25 minutes from the last one that raised it.
 */
public class SignificantLocationChangeMonitor implements Monitor {
    public final AtomicBoolean enabled = new AtomicBoolean(false);

    public static SignificantLocationChangeMonitor getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void start() {
        enabled.set(true);
    }

    @Override
    public void stop() {
        enabled.set(false);
    }

    public static final class Holder {
        public static final SignificantLocationChangeMonitor INSTANCE = new SignificantLocationChangeMonitor();
    }
}
