package com.tm.schedule;

/**
 * A measurement task for one network kind: its id, its interval (used when hasInterval is set)
 * and whether it forces a location fix.
 */
public class ScheduledTask {
    public long id;
    public long interval;
    public boolean forceLocation;
    public boolean hasInterval;
}
