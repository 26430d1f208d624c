/*
 * Reads and writes values in the app's "oscontribution" SharedPreferences file through the static
 * context in AppContextHolder, with getPreferences as the common path the other methods use.
 * Doubles are kept as their raw long bits, so a location written by saveLocation is read back bit
 * for bit by getSavedLocation under the same keys. A single shared instance is exposed through
 * LocalPrefsHolder.
 */
package com.raltatia.datacollection.network;

import android.content.SharedPreferences;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;

public class LocalPrefs {
    /**
     * Reads a double stored as long bits and returns 0.0 for a missing key, because the bits of 0L
     * are 0.0. If the key holds a float, getLong throws ClassCastException; the float is then
     * widened, rewritten as long bits so the next read succeeds directly, and returned.
     */
    public final double getDouble(String key) {
        try {
            return Double.longBitsToDouble(getPreferences().getLong(key, 0));
        } catch (ClassCastException cce) {
            try {
                double doublePref = getPreferences().getFloat(key, 0);
                getPreferences().edit().putLong(key, Double.doubleToLongBits(doublePref)).apply();
                return doublePref;
            } catch (Exception ex) {
                return 0d;
            }
        }
    }

    /**
     * Rebuilds the location written by saveLocation. With nothing saved, the coordinates come back
     * as 0.0, the provider as "saved" and the satellite count as -1.
     */
    public TimeFixedLocation getSavedLocation() {
        TimeFixedLocation location = new TimeFixedLocation("saved");
        SharedPreferences prefs = getPreferences();

        location.mAccuracy = prefs.getFloat("location_accuracy", 0f);
        location.mAltitude = Double.longBitsToDouble(prefs.getLong("location_altitude", 0L));
        location.mSpeed = prefs.getFloat("location_speed", 0f);
        location.mBearing = prefs.getFloat("location_bearing", 0f);
        location.mLongitude = Double.longBitsToDouble(prefs.getLong("location_longitude", 0L));
        location.mLatitude = Double.longBitsToDouble(prefs.getLong("location_latitude", 0L));
        location.mProvider = prefs.getString("location_provider", "saved");
        location.mElapsedRealTimeMillis = prefs.getLong("location_time", 0);
        location.mSatelliteCount = prefs.getInt("location_sat", -1);
        location.mIsFromMockProvider = prefs.getBoolean("location_mocking_enabled", false);

        return location;
    }

    public final SharedPreferences getPreferences() {
        return AppContextHolder.context.getSharedPreferences("oscontribution", 0);
    }

    /**
     * A null location is ignored, so any previously saved location is kept. All fields go into one
     * editor, and apply() writes them together asynchronously.
     */
    public void saveLocation(TimeFixedLocation location){
        if (location == null){
            return;
        }

        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putFloat("location_accuracy", location.mAccuracy);
        edit.putLong("location_altitude", Double.doubleToLongBits(location.mAltitude));
        edit.putFloat("location_speed", location.mSpeed);
        edit.putFloat("location_bearing", location.mBearing);
        edit.putLong("location_longitude", Double.doubleToLongBits(location.mLongitude));
        edit.putLong("location_latitude", Double.doubleToLongBits(location.mLatitude));
        edit.putString("location_provider", location.mProvider);
        edit.putLong("location_time", location.mElapsedRealTimeMillis);
        edit.putInt("location_sat", location.mSatelliteCount);
        edit.putBoolean("location_mocking_enabled", location.mIsFromMockProvider);
        edit.apply();
    }

    public long getConfigDownloadTime() {
        return getPreferences().getLong("config_download_time", 0);
    }

    /**
     * The holder creates the shared instance once, on first reference, through class
     * initialization.
     */
    public static final class LocalPrefsHolder {
        public static final LocalPrefs instance = new LocalPrefs();
    }
}
