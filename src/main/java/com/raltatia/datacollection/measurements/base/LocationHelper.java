package com.raltatia.datacollection.measurements.base;

import android.location.Location;

/**
 * Hands a new fix of the fused source on: it becomes the source's last location and every
 * listener of the source gets it.
 */
public class LocationHelper {
    public void deliver(FusedLocationSource source, Location location) {
        source.lastLocation = new TimeFixedLocation(location);
        for (TimeFixedLocationListener listener : source.listeners) {
            listener.onLocationChanged(source.lastLocation);
        }
    }
}
