/*
 * Waits up to two seconds for a recent location fix, then raises location-driven routine triggers
 * before returning the LocationInfo result. start arms a 2000 ms timer and registers this object
 * with the location source that the configuration selects. Whichever comes first, a fix younger
 * than the configured maximum age or the timeout, calls getResult, and the shared ended flag lets
 * only the first of the two do so. getResult stops the timer, unregisters the listener, then
 * checks the recent-location and significant-change monitors before calling finish.
 */
package com.raltatia.datacollection.measurements.base;

import android.location.Location;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.DependencyProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.phonestate.Monitor;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.monitors.HasRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.LacksRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.RecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationChangeMonitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location measurement implementation.
 */
public class LocationMeasurement extends Measurement implements DataProvider, DependencyProvider, TimeFixedLocationListener {

    /**
     * Returned as the result; nothing in this class writes into it.
     */
    public LocationInfo locationState = new LocationInfo();
    /**
     * Created anew on each start and cancelled in getResult; transient, so serialization leaves it
     * out.
     */
    public transient Timer timer;
    /**
     * Marks that the current run has ended; start resets it. The timer task and onLocationChanged
     * both claim it with compareAndSet, so only one of them calls getResult per run.
     */
    private final transient AtomicBoolean ended = new AtomicBoolean();

    public LocationMeasurement() {
    }

    @Override
    public MeasurementResult getResult() {
        // Null only if getResult is called before any start.
        if (timer != null) {
            timer.cancel();
        }

        // The source is looked up again from the configuration rather than reusing the one that
        // start registered with.
        getLocationProvider().removeListener(this);

        if (RecentLocationMonitor.Holder.INSTANCE.running) {
            RecentLocationCheck recentLocationCheck = new RecentLocationCheck();
            // Created on first use, then kept as a shared static context for internal checks.
            if (MeasurementContext.empty == null) {
                MeasurementContext.empty =
                        new MeasurementContext("empty", MeasurementType.EMPTY, false);
            }
            // The recent-location check runs synchronously and ends at once; its result state
            // decides which event to raise.
            recentLocationCheck.start(MeasurementContext.empty);
            recentLocationCheck.finish();
            if (recentLocationCheck.locationResult.getState() == ConnectionState.HAS_RECENT_LOCATION) {
                // HAS_RECENT_LOCATION fires only while triggered is false; once set, nothing in
                // this class clears it, so later runs skip this trigger.
                if (!HasRecentLocationMonitor.triggered && HasRecentLocationMonitor.enabled) {
                    HasRecentLocationMonitor.triggered = true;
                    RoutineService.trigger(ConnectionState.HAS_RECENT_LOCATION, null);
                }
            } else {
                // Unlike the has-recent case, LACKS_RECENT_LOCATION fires on every run without a
                // recent fix, with no one-shot flag.
                if (LacksRecentLocationMonitor.enabled.get()) {
                    RoutineService.trigger(ConnectionState.LACKS_RECENT_LOCATION, null);
                }
            }
        }

        if (SignificantLocationChangeMonitor.getInstance().enabled.get()) {
            // trigger a routine when both the location and the time have changed significantly
            LocationSource provider = getLocationProvider();
            TimeFixedLocation newLocation = provider.getLastLocation();

            if (newLocation != null) {
                long currentTime = System.currentTimeMillis();

                double lat = newLocation.getLatitude();
                double lng = newLocation.getLongitude();

                LocalPrefs localPrefs = LocalPrefs.LocalPrefsHolder.instance;
                double savedLat = localPrefs.getDouble("pref_significant_change_last_lat");
                double savedLng = localPrefs.getDouble("pref_significant_change_last_lng");

                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0].
                Location.distanceBetween(lat, lng, savedLat, savedLng, distance);
                // In metres: a move of more than 30 m counts as significant.
                float distanceThreshold = 30;
                boolean hasSignificantChange = distance[0] > distanceThreshold;

                long lastChangeTime = localPrefs.getPreferences()
                        .getLong("pref_significant_change_last_time", 0L);
                // 1,500,000 ms is 25 minutes. The stored time defaults to 0 when unset, so the
                // first check passes the time test.
                long scheduleTimeThreshold = 1500000L;
                // A stored time later than now, for example after the clock is set back, blocks
                // the trigger until the clock passes it again.
                boolean hasTimeElapsedSince = currentTime >= lastChangeTime
                        && currentTime - lastChangeTime >= scheduleTimeThreshold;

                // The position is saved only when both tests pass, so distance is measured from
                // the last triggering point, not from the previous run. For example, two runs that
                // each move 20 m in a straight line reach 40 m from the saved point and trigger on
                // the second run, once 25 minutes have passed.
                if (hasSignificantChange && hasTimeElapsedSince) {
                    localPrefs.getPreferences()
                            .edit()
                            .putLong("pref_significant_change_last_lat",
                                    Double.doubleToLongBits(lat)
                            )
                            .putLong("pref_significant_change_last_lng",
                                    Double.doubleToLongBits(lng)
                            )
                            .apply();

                    // This is written in a separate edit from the coordinates, and each apply is
                    // asynchronous, so the two writes are not one atomic update.
                    LocalPrefs.LocalPrefsHolder.instance
                            .getPreferences()
                            .edit()
                            .putLong("pref_significant_change_last_time", currentTime)
                            .apply();

                    RoutineService.trigger(ConnectionState.SIGNIFICANT_LOCATION_AND_TIME_CHANGE, null);
                }

            }
        }

        // finish runs after all triggers, whether getResult was reached through the timer, a fresh
        // fix or a direct call.
        finish();
        return locationState;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.LOCATION;
    }

    /**
     * The monitors of the events this measurement raises.
     */
    @Override
    public Set<Monitor> getMonitors() {
        // Builds a new set on each call holding the four monitor singletons.
        return new HashSet<Monitor>(Arrays.asList(RecentLocationMonitor.Holder.INSTANCE,
                HasRecentLocationMonitor.INSTANCE, LacksRecentLocationMonitor.INSTANCE,
                SignificantLocationChangeMonitor.getInstance()));
    }

    @Override
    public int getTimeRequired() {
        // Matches the 2000 ms timeout scheduled in start.
        return 2000;
    }

    @Override
    public void start(MeasurementContext context) {
        this.hashCode();

        // Reset so that a restarted measurement can end again.
        ended.set(false);
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread and does nothing if a fix has already ended this run.
                if (ended.compareAndSet(false, true)) {
                    getResult();
                }
            }
        }, 2000);
        // Added after the timer exists, so a cached recent fix that ends the measurement at once
        // cancels this timer.
        getLocationProvider().addListener(this);
    }

    @Override
    public void onLocationChanged(TimeFixedLocation newLocation) {
        Configuration configuration = ConfigurationManager.getInstance().config;
        // Fixes older than the configured maximum age are ignored, and the wait continues until
        // the timer fires.
        if (LocationUtil.isRecentLocation(newLocation, configuration.getLocationMaxAge())
                && ended.compareAndSet(false, true)) {
            getResult();
        }
    }

    public final LocationSource getLocationProvider() {
        LocationSource provider;
        Configuration configuration = ConfigurationManager.getInstance().config;

        // The choice is made on every call, so a configuration change takes effect the next time
        // the source is looked up.
        if (configuration.isFusedLocationEnabled()) {
            // the fused source is set up lazily on first use
            provider = FusedLocationSource.FusedLocationHolder.INSTANCE.setUp();
        } else {
            provider = GoogleLocationSource.GoogleLocationHolder.INSTANCE;
        }

        return provider;
    }


}
