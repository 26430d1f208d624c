package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;

/**
 * The only content of this result is its state, HAS_RECENT_LOCATION or LACKS_RECENT_LOCATION,
 * worked out again on every getState() call.
 */
public class LocationCheckResult implements MeasurementResult {

    @Override
    public ConnectionState getState() {
        Configuration configuration = ConfigurationManager.getInstance().configuration;
        LocationSource locationSource;

        // The configuration chooses the source: fused location with lazy setup, or else the
        // GoogleLocationSource singleton.
        if (configuration.isFusedLocationEnabled()) {
            Context context = AppContextHolder.context;
            LocalPrefs localPrefs = LocalPrefs.LocalPrefsHolder.instance;
            DeviceCapabilities deviceCapabilities = DeviceCapabilities.LocationAvailabilityHolder.INSTANCE;
            FusedLocationSource fusedLocationSource = FusedLocationSource.FusedLocationHolder.INSTANCE;
            locationSource = fusedLocationSource;

            // set up the fused location source on first use
            if (fusedLocationSource.locationClient == null) {
                // locationClient serves as the set-up flag. All other fields are assigned before
                // connect(), which runs last.
                fusedLocationSource.deviceCapabilities = deviceCapabilities;
                fusedLocationSource.locationHelper = new LocationHelper();
                fusedLocationSource.locationClient = com.google.android.gms.location.f.a(context);
                fusedLocationSource.settingsClient = com.google.android.gms.location.f.b(context);
                fusedLocationSource.localPrefs = localPrefs;
                fusedLocationSource.configuration = configuration;
                fusedLocationSource.storedLocation = localPrefs.getStoredLocation();
                fusedLocationSource.locationCallback = new FusedLocationCallback(fusedLocationSource);
                fusedLocationSource.connect();
            }
        } else {
            locationSource = GoogleLocationSource.GoogleLocationHolder.INSTANCE;
        }

        // The source and the recency threshold are both looked up again on each call.
        if (LocationUtil.isRecentLocation(locationSource.getLastLocation(),
                ConfigurationManager.InstanceHolder.INSTANCE.configuration.getRecentLocationThreshold())) {
            return ConnectionState.HAS_RECENT_LOCATION;
        } else {
            return ConnectionState.LACKS_RECENT_LOCATION;
        }
    }

    /**
     * Adds no values and returns the contentValues argument unchanged.
     */
    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        return contentValues;
    }
}
