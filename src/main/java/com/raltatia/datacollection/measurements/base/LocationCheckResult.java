/*
 * Answers on every getState call whether the last known location is recent enough, so the result
 * reflects the moment it is queried. The configuration picks the fused or the Google location
 * source each time, so a toggle change applies on the next call. It adds no columns of its own.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;

public class LocationCheckResult implements MeasurementResult {

    @Override
    public ConnectionState getState() {
        Configuration configuration = ConfigurationManager.getInstance().config;
        LocationSource locationSource;

        if (configuration.isFusedLocationEnabled()) {
            // set up the fused location source on first use
            locationSource = FusedLocationSource.FusedLocationHolder.INSTANCE.setUp();
        } else {
            locationSource = GoogleLocationSource.GoogleLocationHolder.INSTANCE;
        }

        // The threshold is read from the configuration on each call, together with the source's
        // last location.
        if (LocationUtil.isRecentLocation(locationSource.getLastLocation(),
                ConfigurationManager.InstanceHolder.INSTANCE.config.getRecentLocationThreshold())) {
            return ConnectionState.HAS_RECENT_LOCATION;
        } else {
            return ConnectionState.LACKS_RECENT_LOCATION;
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // The values come back unchanged, so storing this result writes no fields.
        return contentValues;
    }
}
