package app.net.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

/**
 * The SDK's time source, and whether the host build is one for development (debuggable).
 */
public final class Clock {

    private Clock() {
    }

    /** Wall-clock time in ms. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Time since boot in ms, deep sleep included. */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /** Time since boot in ms, deep sleep left out. */
    public static long uptime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Whether the host app is a debuggable build: developer logging and the pre-production config
     * of a known package are for such builds only.
     */
    public static boolean isEnabled(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The uid this app runs under. */
    public static int getAppUid() {
        return android.os.Process.myUid();
    }
}
