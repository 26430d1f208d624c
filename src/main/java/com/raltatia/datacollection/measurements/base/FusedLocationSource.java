/*
 * Shared location source built on the play-services fused location client, reached through
 * FusedLocationHolder.INSTANCE and then setUp, which must run before the other methods because
 * they read the fields it fills. addListener registers a listener, refreshes lastLocation with a
 * blocking last-known-location query, and then either replays a recent fix to every listener or
 * checks the location settings and requests updates delivered through FusedLocationCallback on a
 * dedicated HandlerThread. removeListener stops the updates, quits that thread and saves the last
 * fix once no listeners remain. isRunning reports the network-location flag from the latest
 * settings check.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.network.LocalPrefs;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FusedLocationSource implements LocationSource {

    /**
     * The JVM initializes this holder class lazily and exactly once, so INSTANCE is built on first
     * access; setUp still has to be called on it.
     */
    public static final class FusedLocationHolder {

        public static final FusedLocationSource INSTANCE = new FusedLocationSource();
    }

    /**
     * Written by updateLocationSettings after each settings check; addListener reads its gps and
     * network flags to pick a priority and isRunning reports the network flag.
     */
    public LocationSettingsState settingsState;

    public DeviceCapabilities locationAvailability;

    public FusedLocationProviderClient fusedLocationClient;

    public LocationCallback locationCallback;

    public HandlerThread callbackThread;

    public SettingsClient settingsClient;

    /**
     * Starts as the fix saved in preferences, is replaced by updateLastLocation whenever the
     * client returns a non-null fix, and is saved back to preferences when the last listener is
     * removed.
     */
    public TimeFixedLocation lastLocation;

    public LocalPrefs locationRepository;
    public Configuration config;
    public LocationHelper locationHelper;

    /**
     * A copy-on-write list lets addListener loop over the listeners while other threads add or
     * remove them; each loop sees a snapshot and never throws ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<TimeFixedLocationListener> listeners =
        new CopyOnWriteArrayList<>();

    /**
     * Sets the shared source up on first use: the play-services clients, the capabilities, the
     * settings flags, the configuration, and the saved fix as the last location.
     */
    public synchronized FusedLocationSource setUp() {
        // fusedLocationClient doubles as the set-up marker, so later calls return the same
        // instance without building new clients or reloading the saved fix.
        if (fusedLocationClient == null) {
            Context context = AppContextHolder.context;
            locationAvailability = DeviceCapabilities.LocationAvailabilityHolder.INSTANCE;
            locationHelper = new LocationHelper();
            settingsState = new LocationSettingsState();
            settingsClient = LocationServices.getSettingsClient(context);
            locationRepository = LocalPrefs.LocalPrefsHolder.instance;
            config = ConfigurationManager.getInstance().config;
            lastLocation = locationRepository.getSavedLocation();
            locationCallback = new FusedLocationCallback(this);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return this;
    }

    @Override
    public void addListener(TimeFixedLocationListener listener) {
        String listenerParams = "addListener() called with: listener = [" + listener + "]";
        // The contains check keeps a listener from being registered twice, so it is called once
        // per delivered fix.
        if (!listeners.contains(listener)) listeners.add(listener);
        // Start fetching the location
        updateLastLocation();
        // If the location is recent, pass the lastLocation to the listeners
        if (LocationUtil.isRecentLocation(lastLocation, config.getLocationMaxAge())) {
            // Every registered listener, not only the new one, receives the recent fix again.
            for (TimeFixedLocationListener localListener : listeners) {
                localListener.onLocationChanged(lastLocation);
            }
        } else {
            String requestStr = "requestLocationUpdate() called From thread: "
                + Thread.currentThread().getId()
                + " isMainThread ["
                + (Looper.myLooper() == Looper.getMainLooper() ? true : false)
                + "]";

            // The callback thread is created on the first request and reused until removeListener
            // quits it and clears the field, after which the next request starts a new one.
            if (callbackThread == null) {
                callbackThread = new HandlerThread("FusedLocationCallback");
                callbackThread.start();
            }

            // This no-power request exists only so the settings check has a request to evaluate;
            // it is never sent for updates.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> locationSettingsResponseTask =
                settingsClient.checkLocationSettings(builder.build());

            // Tasks.await blocks the caller for up to two seconds and, under the Tasks API, may
            // not be called on the main thread; on an execution error, interruption or timeout the
            // settings flags keep their previous values.
            try {
                LocationSettingsStates settingsStates =
                    Tasks.await(
                        locationSettingsResponseTask, 2, TimeUnit.SECONDS).getLocationSettingsStates();
                updateLocationSettings(settingsStates);
            } catch (ExecutionException ex) {

            } catch (InterruptedException ex) {

            } catch (TimeoutException ex) {

            }

            // Updates are requested only when network location is usable and the device reports
            // location support; high accuracy also needs high-accuracy hardware and usable GPS.
            // For example, with GPS switched off but network location on, the request uses
            // balanced power accuracy.
            if (settingsState.networkUsable.get() && locationAvailability.isLocationAvailable()) {
                final LocationRequest locationUpdateRequest =
                    createLocationRequest(
                        (locationAvailability.isHighAccuracyAvailable()
                            && settingsState.gpsUsable.get()) ?
                            LocationRequest.PRIORITY_HIGH_ACCURACY
                            : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                final LocationCallback sentCallback =
                    locationCallback;

                // Location results are delivered on the callback thread's looper, not on the
                // thread that called addListener.
                final Looper callbackLooper = callbackThread.getLooper();
                String requestMessage = "requestLocationUpdate() called: "
                    + locationUpdateRequest;
                fusedLocationClient.requestLocationUpdates(
                    locationUpdateRequest,
                    sentCallback,
                    callbackLooper);
            }
        }
    }

    @Override
    public void removeListener(TimeFixedLocationListener listener) {
        String paramsMessage = "removeListener() called with: listener = ["
            + listener
            + "]";

        listeners.remove(listener);
        // Teardown happens only when the last listener leaves; removing one of several listeners
        // keeps updates running.
        if (listeners.isEmpty()) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            if (callbackThread != null) {
                callbackThread.quit();
                callbackThread = null;
            }
            locationRepository.saveLocation(lastLocation);
        }
    }

    @SuppressLint("MissingPermission")
    public void updateLastLocation() {
        // Without location support no query is made and lastLocation keeps its current value.
        if (!locationAvailability.isLocationAvailable()) return;

        // Blocks for 2 secs
        Task<Location> locationTask =
            fusedLocationClient.getLastLocation();
        try {
            // Waits up to two seconds for the last known fix; a null result (no fix yet), a
            // failure or a timeout all leave lastLocation unchanged.
            Tasks.await(locationTask, 2, TimeUnit.SECONDS);
            Location location = locationTask.getResult();
            if (location != null) lastLocation = new TimeFixedLocation(location);
        } catch (ExecutionException ex) {
        } catch (InterruptedException ex) {
        } catch (TimeoutException ex) {
        }
    }

    @Override
    public TimeFixedLocation getLastLocation() {
        // Unlike a plain getter, this blocks for up to two seconds while it refreshes the fix.
        updateLastLocation();
        return lastLocation;
    }

    @Override
    public boolean isRunning() {
        return settingsState.networkUsable.get();
    }

    public final void updateLocationSettings(final LocationSettingsStates
                                            locationSettingsStates) {
        // A null states object, as passed when the check fails to return one, leaves all three
        // flags as they were.
        if (locationSettingsStates != null) {
            settingsState.gpsUsable.set(
                locationSettingsStates.isGpsUsable());
            settingsState.locationUsable.set(
                locationSettingsStates.isLocationUsable());
            settingsState.networkUsable.set(
                locationSettingsStates.isNetworkLocationUsable());
            String newLocationStates =
                "updateLocationSettings() New locationSettingsStates = [" + settingsState + "]";
        }
    }

    public final LocationRequest createLocationRequest(int priority) {
        LocationRequest locationRequest;
        locationRequest = new LocationRequest();
        // Interval and expiration always come from the configuration, while the fastest interval
        // and the number of updates are set only when positive; for example, a configured count of
        // 0 leaves the LocationRequest default of unlimited updates.
        locationRequest.setInterval(
            config.getLocationInterval());
        locationRequest.setExpirationDuration(
            config.getLocationExpiration());
        long fastestUpdateInterval =
            config.getLocationFastestInterval();

        if (fastestUpdateInterval > 0) {
            locationRequest.setFastestInterval(fastestUpdateInterval);
        }
        int numUpdates = config.getLocationNumUpdates();
        if (numUpdates > 0) locationRequest.setNumUpdates(numUpdates);
        locationRequest.setPriority(priority);
        return locationRequest;
    }
}
