package com.raltatia.datacollection.measurements.base;

import static com.raltatia.datacollection.SdkTestSupport.await;
import static com.raltatia.datacollection.SdkTestSupport.awaitRoutines;
import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationChangeMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play services is not installed under Robolectric, so GoogleApiClient never connects: a fix
 * is handed to the source's LocationListener callback, as the fused location API would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMeasurementTest {
    private static final double LAT = 48.8566, LNG = 2.3522;
    private LocalPrefs prefs;

    @After
    public void tearDown() throws InterruptedException {
        awaitRoutines();
    }

    @Before
    public void setUp() {
        freshSdk();
        prefs = LocalPrefs.LocalPrefsHolder.instance;
        prefs.getPreferences().edit().clear().putBoolean("sdk_enabled", true).commit();
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        GoogleLocationSource.GoogleLocationHolder.INSTANCE.lastLocation = null;
    }

    private void fix(double lat, double lng, long ageMs) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12f);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1000000L);
        GoogleLocationSource.GoogleLocationHolder.INSTANCE.onLocationChanged(location);
    }

    private int rows(String sql, String... args) {
        Cursor cursor = MeasurementDatabase.getInstance().getDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        int count = cursor.getCount() == 0 ? 0 : cursor.getInt(0);
        cursor.close();
        return count;
    }

    private boolean routineRan(String trigger) throws InterruptedException {
        return await(() -> rows("SELECT COUNT(*) FROM time WHERE TRIGGER = ?", trigger) > 0);
    }

    @Test
    public void routineRecordsTheFixWithAccuracyAndAge() {
        fix(LAT, LNG, 5000);

        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        Cursor cursor = MeasurementDatabase.db.rawQuery("SELECT LOC_ACCURACY, LOC_AGE, LATITUDE, LOC_PROVIDER FROM location", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(12f, cursor.getFloat(0), 0.01);
        assertEquals(5000, cursor.getLong(1));
        assertEquals(LAT, cursor.getDouble(2), 1e-9);
        assertEquals("fused", cursor.getString(3));
        cursor.close();
        assertEquals(1, rows("SELECT COUNT(*) FROM location"));
    }

    @Test
    public void noRecentFixRunsTheLacksRecentLocationRoutineOnce() throws Exception {
        fix(LAT, LNG, 45 * 60 * 1000L);

        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        assertTrue(routineRan("LACKS_RECENT_LOCATION"));
        awaitRoutines();
        assertEquals(1, rows("SELECT COUNT(*) FROM time WHERE TRIGGER = ?", "LACKS_RECENT_LOCATION"));
        assertEquals(1, rows("SELECT COUNT(*) FROM location"));
    }

    /**
     * Puts the last significant change metres north of the fix, minutes ago.
     */
    private long lastChange(double metres, long minutesAgo) {
        long last = System.currentTimeMillis() - minutesAgo * 60000L;
        prefs.getPreferences().edit()
                .putLong("pref_significant_change_last_lat", Double.doubleToLongBits(LAT + metres / 111195.0))
                .putLong("pref_significant_change_last_lng", Double.doubleToLongBits(LNG))
                .putLong("pref_significant_change_last_time", last).commit();
        return last;
    }

    /**
     * Whether the location check takes the fix as a new significant change.
     */
    private boolean significantChange(double metres, long minutesAgo) {
        long last = lastChange(metres, minutesAgo);
        new LocationMeasurement().getResult();
        return prefs.getPreferences().getLong("pref_significant_change_last_time", 0) != last;
    }

    @Test
    public void fixOver30mAnd25MinFromTheLastRunsTheSignificantChangeRoutine() throws Exception {
        fix(LAT, LNG, 1000);
        lastChange(100, 26);

        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        assertTrue(routineRan("SIGNIFICANT_LOCATION_AND_TIME_CHANGE"));
        assertEquals(LAT, prefs.getDouble("pref_significant_change_last_lat"), 1e-9);
    }

    @Test
    public void distanceTimeAndAgeRules() {
        prefs.getPreferences().edit().putBoolean("sdk_enabled", false).commit();
        SignificantLocationChangeMonitor.getInstance().start();
        fix(LAT, LNG, 1000);
        assertTrue(significantChange(100, 26));
        assertFalse(significantChange(20, 26));
        assertFalse(significantChange(100, 10));

        fix(LAT, LNG, 29 * 60000L);
        assertEquals(ConnectionState.HAS_RECENT_LOCATION, new LocationCheckResult().getState());
        fix(LAT, LNG, 31 * 60000L);
        assertEquals(ConnectionState.LACKS_RECENT_LOCATION, new LocationCheckResult().getState());
    }

    @Test
    public void fusedSourceIsSetUpOnceAndHandsTheClientsFixToItsListeners() throws Exception {
        FusedLocationSource source = FusedLocationSource.FusedLocationHolder.INSTANCE.setUp();
        assertSame(source.fusedLocationClient, source.setUp().fusedLocationClient);
        List<TimeFixedLocation> received = new ArrayList<>();
        // Play services is missing under Robolectric: the client's last-location and settings
        // tasks fail (off the main thread, as in a routine), so no updates are requested ...
        Thread adding = new Thread(() -> source.addListener(received::add));
        adding.start();
        adding.join();
        assertTrue(received.isEmpty());
        // ... and the fix is handed to the source's LocationCallback as the client would hand it
        Location location = new Location("fused");
        location.setLatitude(LAT);
        source.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        assertEquals(1, received.size());
        assertEquals(LAT, source.lastLocation.mLatitude, 1e-9);
    }
}

