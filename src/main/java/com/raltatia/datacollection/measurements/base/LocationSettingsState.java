package com.raltatia.datacollection.measurements.base;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the last location settings check of the fused source found usable. All flags start false.
 */
public class LocationSettingsState {
    public AtomicBoolean gpsUsable = new AtomicBoolean(false);
    public AtomicBoolean locationUsable = new AtomicBoolean(false);
    public AtomicBoolean networkUsable = new AtomicBoolean(false);

    @Override
    public String toString() {
        return "LocationSettingsState{gpsUsable=" + gpsUsable + ", locationUsable=" + locationUsable
                + ", networkUsable=" + networkUsable + '}';
    }
}
