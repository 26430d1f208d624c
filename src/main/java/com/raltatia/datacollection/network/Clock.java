package com.raltatia.datacollection.network;

import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Similar to {@link android.os.SystemClock}.
 * It makes sure the time is suited for a given Android version.
 */
public class Clock {
    /**
     * Return the number of nanoseconds since boot, including time spent sleeping.
     */
    public static long elapsedNanos() {
        // API 17 added elapsedRealtimeNanos. Older devices get millisecond resolution scaled up,
        // so 1500 ms becomes 1,500,000,000 ns. Both sources include time spent in sleep.
        if (Build.VERSION.SDK_INT >= 17) {
            return SystemClock.elapsedRealtimeNanos();
        } else {
            return TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(),
                    TimeUnit.MILLISECONDS);
        }
    }
}
