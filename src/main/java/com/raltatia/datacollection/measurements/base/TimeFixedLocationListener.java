/*
 * Single-method callback through which a location source passes each new TimeFixedLocation to its
 * listeners, such as LocationMeasurement.
 */
package com.raltatia.datacollection.measurements.base;

public interface TimeFixedLocationListener {
    void onLocationChanged(TimeFixedLocation newLocation);
}
