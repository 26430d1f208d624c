/*
 * Static helper that tells whether a location fix is younger than a maximum age.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.SystemClock;

public final class LocationUtil {

    /**
     * Uses the boot-relative clock. A null location returns false, and so does an age equal to
     * maxAge, such as a fix 5,000 ms old with maxAge 5,000.
     */
    public static boolean isRecentLocation(TimeFixedLocation location, long maxAge) {
        boolean isRecent = false;
        if (location != null
                && SystemClock.elapsedRealtime() - location.mElapsedRealTimeMillis < maxAge) {
            isRecent = true;
        }

        String message = "isRecentLocation() returned: " + isRecent;

        return isRecent;
    }
}
