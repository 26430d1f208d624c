/*
 * Receives the asynchronous answer to GoogleLocationSource.requestLocationSettings and decides how
 * the owner gets a fix. It stores whether the settings check succeeded in balancePowerEnabled;
 * then, if location is supported, it passes the client's last known fix to updateLocation when
 * that fix is within the configured maximum age, or otherwise requests location updates with the
 * owner as listener.
 */
package com.raltatia.datacollection.measurements.base;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

public class LocationSettingsResultCallback
        implements ResultCallback {

    public final GoogleLocationSource owner;

    public LocationSettingsResultCallback(GoogleLocationSource owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result result) {
        // The cast holds because the only place this callback is registered is on the pending
        // result of checkLocationSettings.
        LocationSettingsResult locationSettingsResult = (LocationSettingsResult) result;
        String resultLog = "onResult() called with: locationSettingsResult = ["
                + locationSettingsResult + "]";

        TimeFixedLocation newLocation = null;
        Status status = locationSettingsResult.getStatus();
        // Status code 0 means the settings request succeeded
        if (status.getStatusCode() != 0) {
            owner.locationSettings.balancePowerEnabled.set(false);
        } else {
            owner.locationSettings.balancePowerEnabled.set(true);
        }

        if (owner.locationAvailability.isLocationAvailable()) {
            GoogleApiClient api = owner.apiClient;
            {
                Location location = owner.fusedLocationApi.getLastLocation(api);
                if (location != null) {
                    TimeFixedLocation candidate = new TimeFixedLocation(location);
                    if (LocationUtil.isRecentLocation(candidate, owner.config.getLocationMaxAge())) {
                        newLocation = candidate;
                    }
                }
            }

            // A stale or missing fix leads to an update request, made only if the client is still
            // connected, since this runs some time after the check. High accuracy is chosen only
            // when the hardware supports it and the check failed; for example, supported hardware
            // plus a successful check gives balanced power accuracy.
            if (newLocation != null) owner.updateLocation(newLocation);

            else if (owner.locationAvailability.isLocationAvailable()
                    && owner.apiClient != null
                    && owner.apiClient.isConnected()) {

                owner.fusedLocationApi.requestLocationUpdates(
                        owner.apiClient,
                        owner.createLocationRequest(
                                owner.locationAvailability.isHighAccuracyAvailable()
                                        && !owner.locationSettings.balancePowerEnabled.get() ?
                                        LocationRequest.PRIORITY_HIGH_ACCURACY
                                        : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
                        owner);
            }
        }
    }
}
