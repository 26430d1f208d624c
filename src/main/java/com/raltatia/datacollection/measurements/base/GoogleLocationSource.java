/*
 * Location source built on the GoogleApiClient fused location API and shared through
 * GoogleLocationHolder.INSTANCE. The constructor builds an api client and connects it; once
 * connected, onConnected records whether the system location setting is on and calls
 * requestLocationSettings, whose asynchronous result goes to LocationSettingsResultCallback, which
 * either delivers a recent last-known fix or registers this object for updates. Each fix goes
 * through onLocationChanged into updateLocation, which stores it, saves it at most every ten
 * seconds and passes it to every listener. When the last listener leaves, removeTask is posted to
 * run five seconds later on the callback thread, where it disconnects the client and quits the
 * thread unless a listener has returned.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsApi;
import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.network.LocalPrefs;

import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleLocationSource
        extends LocationRequestBase
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public GoogleApiClient apiClient;

    public Context context;

    public ContextHolder deviceContext;

    public DeviceCapabilities locationAvailability;

    /**
     * True while a removeTask post is pending; removeListener uses getAndSet so that emptying the
     * list posts the task only once, and addListener, createApiClient and removeTask itself clear
     * it.
     */
    public AtomicBoolean removalScheduled = new AtomicBoolean(false);

    /**
     * Locks the same monitor as the synchronized addListener and removeListener, so it never
     * interleaves with them. It rechecks the list first, so a listener added during the
     * five-second delay keeps everything running; otherwise it removes updates only from a
     * connected or connecting client, disconnects, and clears apiClient and handlerThread so the
     * next addListener builds both afresh.
     */
    public Runnable removeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (GoogleLocationSource.this) {
            removalScheduled.set(false);

            if (!listeners.isEmpty()) return;

            if (apiClient != null) {
                if (apiClient.isConnected()
                        || apiClient.isConnecting()) {
                    fusedLocationApi.removeLocationUpdates(apiClient,
                            GoogleLocationSource.this);
                    apiClient.disconnect();
                }
                apiClient = null;
            }

            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
            }
        }
    };

    /**
     * The same builder is reused by every createApiClient call, and each call adds this object's
     * callbacks, the location API and a handler for the current thread before building.
     */
    public GoogleApiClient.Builder connectionCallbacks;

    public FusedLocationProviderApi fusedLocationApi;

    public SettingsApi settingsApi;
    /**
     * Wires the instance to the app context, saved preferences, current configuration and the
     * static play-services APIs; the constructor takes each as a parameter so other instances can
     * be built with different ones.
     */
    public static final class GoogleLocationHolder {
        public static final GoogleLocationSource INSTANCE = new GoogleLocationSource(
                AppContextHolder.context,
                LocalPrefs.LocalPrefsHolder.instance,
                ConfigurationManager.getInstance().config,
                new GoogleApiClient.Builder(AppContextHolder.context),
                new ContextHolder(AppContextHolder.context),
                DeviceCapabilities.LocationAvailabilityHolder.INSTANCE,
                LocationServices.FusedLocationApi,
                LocationServices.SettingsApi
        );
    }

    public GoogleLocationSource(Context context,
                                LocalPrefs prefs,
                                Configuration config,
                                GoogleApiClient.Builder connectionCallbacks,
                                ContextHolder deviceContext,
                                DeviceCapabilities settingsState,
                                FusedLocationProviderApi fusedLocationApi,
                                SettingsApi settingsApi
    ) {
        super(config, prefs);
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.deviceContext = deviceContext;
        this.locationAvailability = settingsState;
        this.fusedLocationApi = fusedLocationApi;
        this.settingsApi = settingsApi;

        // createApiClient returns null when there is no context or no location support; the
        // constructor then leaves apiClient null and addListener tries to build it again later.
        apiClient = createApiClient();
        if (apiClient != null) handleApiClient(apiClient);
    }

    @Override
    public synchronized void addListener(TimeFixedLocationListener listener) {
        String listenerParams = "addListener() called with: listener = [" + listener + "]";
        // Clearing the flag lets a later removeListener post a new removal; a removal that still
        // runs rechecks the listener list and returns without tearing anything down.
        removalScheduled.set(false);

        if (handlerThread != null) {
            if (handlerThread.getLooper() != null) {
                new Handler(handlerThread.getLooper())
                        .removeCallbacks(removeTask);
            }
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // A fix within the configured maximum age is replayed to all listeners without touching
        // the client; an older or missing fix leads to the connect or settings path.
        if (LocationUtil.isRecentLocation(lastLocation, config.getLocationMaxAge())) {
            for (TimeFixedLocationListener localListener : listeners) {
                localListener.onLocationChanged(lastLocation);
            }
        } else {
            // The short-circuit reuses an existing client or else builds one and stores it in
            // apiClient; if both fail, nothing is requested and the listener waits for a fix from
            // elsewhere.
            if (apiClient != null
                    || (apiClient = createApiClient()) != null) {
                // An idle client is connected and onConnected continues the flow, a connected
                // client goes straight to the settings check, and a client still connecting is
                // left alone because onConnected will follow.
                if (!apiClient.isConnected()
                        && !apiClient.isConnecting()) {
                        apiClient.connect();
                } else if (apiClient.isConnected()) {
                    requestLocationSettings();
                }
            }
        }
    }

    @Override
    public synchronized void removeListener(TimeFixedLocationListener listener) {
        String paramsMessage = "removeListener() called with: listener = ["
                + listener
                + "]";

        listeners.remove(listener);
        // For example, removing the last listener at time 0 posts removeTask for 5000 ms later; if
        // a listener is added at 3000 ms, the task finds a non-empty list and returns without
        // disconnecting.
        if (listeners.isEmpty()) {
            if (handlerThread != null) {
                if (handlerThread.getLooper() != null) {
                    if (!removalScheduled.getAndSet(true)) {
                        new Handler(handlerThread.getLooper())
                                .postDelayed(removeTask, 5000);
                    }
                }
            }
        }
    }

    /**
     * Starts the callback thread on first use and gives the client a handler on its looper, so
     * connection callbacks run on that thread instead of the caller's.
     */
    public GoogleApiClient createApiClient() {
        if (context == null) return null;
        if (!locationAvailability.isLocationAvailable()) return null;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("LocationCallback");
            handlerThread.start();
        }

        Handler handler =
                new Handler(handlerThread.getLooper());
        removalScheduled.set(false);
        handler.removeCallbacks(removeTask);

        connectionCallbacks
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .setHandler(new Handler(handlerThread.getLooper()));
        return connectionCallbacks.build();
    }

    /**
     * Sends one settings check covering balanced, low and no-power requests, plus high accuracy
     * when the hardware supports it; the call expects a connected apiClient, which each caller
     * checks or which onConnected guarantees, and the answer arrives later in
     * LocationSettingsResultCallback.
     */
    public void requestLocationSettings() {
        if (!locationAvailability.isLocationAvailable()) return;

        GoogleApiClient localApiClient = apiClient;
        SettingsApi localSettingsApi = settingsApi;
        DeviceCapabilities localLocationAvailability = locationAvailability;

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        builder.addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_LOW_POWER));
        builder.addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_NO_POWER));
        if (localLocationAvailability.isHighAccuracyAvailable()) {
            builder.addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY));
        }

        PendingResult<LocationSettingsResult> localSettings = null;
        localSettings = localSettingsApi.checkLocationSettings(localApiClient, builder.build());

        localSettings.setResultCallback(new LocationSettingsResultCallback(this));
        new StringBuilder()
                .append("updateBalancedPowerLocationEnabled() Ended  From thread: ")
                .append(Thread.currentThread().getName())
                .append(" isMainThread [")
                .append(Looper.myLooper() != Looper.getMainLooper() ? false : true)
                .append("]")
                .toString();
    }

    @Override
    public void onConnected(Bundle bundle) {
        String arguments = "onConnected() called with: bundle = [" + bundle + "]";
        // Location counts as enabled only with a context and the system setting on: from API 19 a
        // location_mode of 0, which is the platform's off mode, or a missing setting means
        // disabled, and before that an empty or unreadable list of allowed providers means
        // disabled.
        Context localContext = deviceContext.context;
        boolean locationEnabled = true;
        if (localContext != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    if (Settings.Secure.getInt(localContext.getContentResolver(), "location_mode") == 0) {
                        locationEnabled = false;
                    }
                } catch (Settings.SettingNotFoundException ex) {
                    locationEnabled = false;
                }
            } else {
                try {
                    locationEnabled = !TextUtils.isEmpty(Settings.Secure.getString(
                            localContext.getContentResolver(), "location_providers_allowed"));
                } catch (Exception ex) {
                    locationEnabled = false;
                }
            }
        } else {
            locationEnabled = false;
        }
        // This flag is what isRunning reports, and it is written before the settings check starts.
        locationSettings.locationEnabled.set(locationEnabled);
        requestLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Neither suspension nor failure changes any state here; the client stays in apiClient and
        // the next addListener reconnects it when it is neither connected nor connecting.
        String message = "onConnectionSuspended() called with: i = [" + i + "]";
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String arguments =
                "onConnectionFailed() called with: connectionResult = [" + connectionResult + "]";
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix only builds a message; lastLocation is kept and no listener is called.
        if (location == null) {
            new StringBuilder()
                    .append("onLocationChanged() called with null location ")
                    .append(" From thread: ")
                    .append(Thread.currentThread().getId())
                    .append(" isMainThread [")
                    .append(Looper.myLooper() != Looper.getMainLooper() ? false : true)
                    .append("]")
                    .toString();
        } else {
            new StringBuilder()
                    .append("onLocationChanged() called with: location = [")
                    .append(location)
                    .append("]")
                    .append(" From thread: ")
                    .append(Thread.currentThread().getId())
                    .append(" isMainThread [")
                    .append(Looper.myLooper() != Looper.getMainLooper() ? false : true)
                    .append("]")
                    .toString();

            updateLocation(new TimeFixedLocation(location));
        }
    }

    @Override
    public TimeFixedLocation getLastLocation() {
        // Returns the cached fix without querying the client, so it may be null or old until a
        // result callback or update arrives.
        return lastLocation;
    }

    @Override
    public boolean isRunning() {
        return locationSettings.locationEnabled.get();
    }

    public void updateLocation(TimeFixedLocation newLocation) {
        new StringBuilder()
                .append("onLocationUpdate() called with: location = [")
                .append(newLocation)
                .append("]")
                .append(" From thread: ")
                .append(Thread.currentThread().getId())
                .append(" isMainThread [")
                .append(Looper.myLooper() == Looper.getMainLooper())
                .append("]")
                .toString();

        // The throttle measures time since the last save: after a save at 100000 ms, a fix at
        // 105000 ms is stored and passed on but not saved, and one at 110001 ms is saved.
        lastLocation = newLocation;
        // Persist the location at most every 10 seconds
        if (newLocation != null
                && System.currentTimeMillis() > (lastUpdateTime + 10000)) {
            lastUpdateTime = System.currentTimeMillis();
            prefs.saveLocation(lastLocation);
        }

        // Listeners are called on whatever thread delivered the fix, which for requested updates
        // is the thread the location API delivers them on.
        for (TimeFixedLocationListener listener : listeners) {
            listener.onLocationChanged(lastLocation);
        }
    }

    public final void handleApiClient(GoogleApiClient apiClient) {
        // Connected clients go straight to the settings check, idle ones start connecting, and a
        // client already connecting is left to finish and call onConnected.
        if (apiClient.isConnected()) {
            requestLocationSettings();
        } else if (!apiClient.isConnecting()) {
                apiClient.connect();

        }
    }
}
