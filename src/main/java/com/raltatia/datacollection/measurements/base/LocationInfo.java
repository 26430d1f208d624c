package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;
import com.raltatia.datacollection.network.LocalPrefs;

import java.io.Serializable;

/**
 * Values are read from the current location source each time addToContentValues runs, not when
 * this object is built.
 */
public class LocationInfo implements MeasurementResult, Serializable {
    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (LocationField locationField : LocationField.values()) {
            String name = locationField.getName();

            // Looked up again for every field. LOC_ENABLED needs only the source; the other fields
            // need its last fix.
            LocationSource locationSource = getLocationSource();

            Object value = null;

            if (locationField == LocationField.LOC_ENABLED) {
                value = locationSource.isRunning();
            } else {
                TimeFixedLocation location = locationSource.getLastLocation();

                // With no last fix, every field except LOC_ENABLED is written as null.
                if (location != null) {
                    switch (locationField) {
                        case LOC_ACCURACY:
                            // Accuracy, altitude, bearing, speed and satellite count are written
                            // only when strictly positive, so an altitude of 0 or below goes in as
                            // null.
                            if (location.accuracy > 0f) {
                                value = location.accuracy;
                            }
                            break;
                        case LOC_AGE:
                            // Age in milliseconds on the elapsed-realtime clock. For example, now
                            // 50000 and fix at 42000 gives 8000.
                            value = SystemClock.elapsedRealtime() -
                                    location.elapsedRealtimeMillis;
                            break;
                        case ALTITUDE:
                            if (location.altitude > 0.0) {
                                value = location.altitude;
                            }
                            break;
                        case LOC_BEARING:
                            if (location.bearing > 0f) {
                                value = location.bearing;
                            }
                            break;
                        case LOC_SPEED:
                            if (location.speed > 0f) {
                                value = location.speed;
                            }
                            break;
                        case LATITUDE:
                            value = location.latitude;
                            break;
                        case LONGITUDE:
                            value = location.longitude;
                            break;
                        case LOC_PROVIDER:
                            value = location.provider;
                            break;
                        case LOC_SAT:
                            if (location.satelliteCount > 0) {
                                value = location.satelliteCount;
                            }
                            break;
                        case LOC_MOCKING_ENABLED:
                            value = location.isFromMockProvider;
                            break;
                    }
                }
            }

            ContentValuesHelper.put(cv, name, value);
        }

        return cv;
    }

    /**
     * Uses the shared fused source when the configuration asks for fused location, otherwise the
     * GoogleLocationSource singleton.
     */
    public final LocationSource getLocationSource() {
        Configuration config = ConfigurationManager.getInstance().configuration;

        LocationSource locationSource;
        if (config.useFusedLocation()) {
            Context context = AppContextHolder.context;
            LocalPrefs localPrefs = LocalPrefs.LocalPrefsHolder.instance;
            DeviceCapabilities capabilities =
                    DeviceCapabilities.LocationAvailabilityHolder.INSTANCE;

            FusedLocationSource fusedSource = FusedLocationSource.InstanceHolder.INSTANCE;
            locationSource = fusedSource;
            // Set up the shared fused source on first use
            if (fusedSource.fusedLocationClient == null) {
                fusedSource.deviceCapabilities = capabilities;
                fusedSource.locationTracker = new LocationTracker();
                fusedSource.fusedLocationClient = com.google.android.gms.location.f.a(context);
                fusedSource.settingsClient = com.google.android.gms.location.f.b(context);
                fusedSource.localPrefs = localPrefs;
                fusedSource.configuration = config;
                fusedSource.lastLocation = localPrefs.loadLastLocation();
                fusedSource.locationCallback = new FusedLocationCallback(fusedSource);
                // Called only after every field above is assigned, including the stored last
                // location, so it sees the complete setup.
                fusedSource.initialise();
            }
        } else {
            locationSource = GoogleLocationSource.InstanceHolder.INSTANCE;
        }

        return locationSource;
    }

    public LocationInfo() {
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    /**
     * LOC_ENABLED and LOC_MOCKING_ENABLED need higher minimum versions than the other location
     * columns.
     */
    public enum LocationField implements FieldDefinition {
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
