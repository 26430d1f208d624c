/*
 * Shared state and request building for location sources: the configuration, the preferences, the
 * listener list, and the last known fix, which is loaded from the preferences when the object is
 * built. createLocationRequest turns configuration values into a LocationRequest with a priority
 * chosen by the caller.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.HandlerThread;

import com.google.android.gms.location.LocationRequest;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.network.LocalPrefs;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationRequestBase implements LocationSource {
    public Configuration config;
    public LocalPrefs prefs;
    public LocationSettings locationSettings;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over them
     * to deliver a fix.
     */
    public CopyOnWriteArrayList<TimeFixedLocationListener> listeners;
    public TimeFixedLocation lastLocation;
    /**
     * When the last fix was saved to the preferences (System.currentTimeMillis()).
     */
    public long lastUpdateTime;
    public HandlerThread handlerThread;
    public long fastestInterval;

    public LocationRequestBase(Configuration config, LocalPrefs prefs) {
        this.config = config;
        this.prefs = prefs;
        locationSettings = new LocationSettings();
        this.listeners = new CopyOnWriteArrayList<TimeFixedLocationListener>();

        // Runs inside the constructor, so config and prefs must already be assigned, as they are
        // above.
        loadLocation();
    }

    public final LocationRequest createLocationRequest(int priority) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(config.getLocationFastestInterval());
        locationRequest.setInterval(config.getLocationInterval());
        long maxWaitTime = config.getLocationMaxWaitTime();
        // A value of zero or less leaves the request's default maximum wait time in place.
        if (maxWaitTime > 0) {
            locationRequest.setMaxWaitTime(maxWaitTime);
        }

        int numUpdates = config.getLocationNumUpdates();

        // A value of zero or less sets no cap on the number of updates.
        if (numUpdates > 0) {
            locationRequest.setNumUpdates(numUpdates);
        }

        locationRequest.setPriority(priority);
        return locationRequest;
    }

    public final void loadLocation() {
        lastLocation = prefs.getSavedLocation();
    }
}
