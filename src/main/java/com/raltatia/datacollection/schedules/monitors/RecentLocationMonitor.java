package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.phonestate.Monitor;

/**
 * While running, each location measurement also checks whether a recent location is known and
 * raises HAS_RECENT_LOCATION or LACKS_RECENT_LOCATION (see {@link HasRecentLocationMonitor},
 * {@link LacksRecentLocationMonitor}).
 */
public class RecentLocationMonitor implements Monitor {
    public volatile boolean running;

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    public static final class Holder {
        public static final RecentLocationMonitor INSTANCE = new RecentLocationMonitor();
    }
}
