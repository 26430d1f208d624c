package com.raltatia.datacollection.measurements.base;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Receives the fused location client's updates and passes the newest fix to its source.
 */
public class FusedLocationCallback extends LocationCallback {
    public final FusedLocationSource owner;

    public FusedLocationCallback(FusedLocationSource owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result != null ? result.getLastLocation() : null;
        if (location != null) {
            owner.locationHelper.deliver(owner, location);
        }
    }
}
