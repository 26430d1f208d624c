/*
 * Writes one named value per LocationField, choosing the fused source or the other source from
 * configuration on each lookup. LOC_ENABLED comes from whether that source is running. Every other
 * field comes from the source's last fix, and is null when there is no fix or when the fix holds a
 * non-positive reading. The object has no fields of its own, so serializing it stores no location
 * data.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.SystemClock;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.io.Serializable;

/**
 * Values are read from the current location source each time toContentValues runs, not when
 * this object is built.
 */
public class LocationInfo implements MeasurementResult, Serializable {
    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (LocationField locationField : LocationField.values()) {
            String name = locationField.getName();

            // The source, and below it the last fix, are fetched again for every field. Fields in
            // one call can therefore come from different sources or fixes if either changes during
            // the loop.
            LocationSource locationSource = getLocationSource();

            Object value = null;

            // LOC_ENABLED is written even when no fix exists.
            if (locationField == LocationField.LOC_ENABLED) {
                value = locationSource.isRunning();
            } else {
                TimeFixedLocation location = locationSource.getLastLocation();

                // With no fix, every field other than LOC_ENABLED is written as null.
                if (location != null) {
                    switch (locationField) {
                        case LOC_ACCURACY:
                            // A non-positive accuracy is written as null, so 0 means no value
                            // rather than a reading of 0.
                            if (location.mAccuracy > 0f) {
                                value = location.mAccuracy;
                            }
                            break;
                        case LOC_AGE:
                            // Age in milliseconds on the boot-relative clock. For example,
                            // elapsedRealtime 10,000 and a fix at 7,500 give 2,500.
                            value = SystemClock.elapsedRealtime() -
                                    location.mElapsedRealTimeMillis;
                            break;
                        case ALTITUDE:
                            // An altitude of 0 or below is written as null, not as a number.
                            if (location.mAltitude > 0.0) {
                                value = location.mAltitude;
                            }
                            break;
                        case LOC_BEARING:
                            if (location.mBearing > 0f) {
                                value = location.mBearing;
                            }
                            break;
                        case LOC_SPEED:
                            if (location.mSpeed > 0f) {
                                value = location.mSpeed;
                            }
                            break;
                        case LATITUDE:
                            value = location.mLatitude;
                            break;
                        case LONGITUDE:
                            value = location.mLongitude;
                            break;
                        case LOC_PROVIDER:
                            value = location.mProvider;
                            break;
                        case LOC_SAT:
                            // A satellite count of zero is written as null.
                            if (location.mSatelliteCount > 0) {
                                value = location.mSatelliteCount;
                            }
                            break;
                        case LOC_MOCKING_ENABLED:
                            // Written whenever a fix exists, true or false, with no positivity
                            // check.
                            value = location.mIsFromMockProvider;
                            break;
                    }
                }
            }

            ContentValuesHelper.put(cv, name, value);
        }

        return cv;
    }

    public final LocationSource getLocationSource() {
        // The configuration is read on each call, so a change to the fused-location setting takes
        // effect at the next field.
        Configuration config = ConfigurationManager.getInstance().config;

        LocationSource locationSource;
        if (config.isFusedLocationEnabled()) {
            // Set up the shared fused source on first use
            locationSource = FusedLocationSource.FusedLocationHolder.INSTANCE.setUp();
        } else {
            locationSource = GoogleLocationSource.GoogleLocationHolder.INSTANCE;
        }

        return locationSource;
    }

    public LocationInfo() {
    }

    @Override
    public ConnectionState getState() {
        // Always returns EMPTY, so this result never changes the connection state.
        return ConnectionState.EMPTY;
    }

    public enum LocationField implements FieldDefinition {
        /**
         * The first argument is the minimum version returned by getMinVersion and the second is
         * the declared output type. LOC_ENABLED and LOC_MOCKING_ENABLED carry higher minimums than
         * the rest.
         */
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Integer.class),
        ALTITUDE(3000000, Float.class),
        LOC_BEARING(3000000, Float.class),
        LOC_SPEED(3000000, Float.class),
        LATITUDE(3000000, Double.class),
        LONGITUDE(3000000, Double.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_SAT(3000000, Integer.class),
        LOC_ENABLED(3008000, Boolean.class),
        LOC_MOCKING_ENABLED(3009000, Boolean.class),
        ;

        public final Class type;
        public final int minVersion;

        LocationField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }
}}
