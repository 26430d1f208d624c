package app.net.info;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.SystemClock;

import app.core.CoreMediator;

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

    /**
     * Sets a one-shot alarm that sends the intent after delayMs (elapsed time, waking the device).
     * Setting it again with the same intent replaces the earlier alarm.
     */
    public static void setAlarm(PendingIntent intent, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) CoreMediator.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime() + delayMs, intent);
    }

    /** Whether the app holds the permission. */
    public static boolean hasPermission(String permission) {
        Context context = CoreMediator.getContext();
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The app's memory in kB (total private dirty, shared dirty, PSS), which the auto-test log records. */
    public static Samples getSamples() {
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memory);
        return new Samples(memory.getTotalPrivateDirty(), memory.getTotalSharedDirty(), memory.getTotalPss());
    }

    /** Three readings taken together. */
    public static final class Samples {
        public final int first;
        public final int second;
        public final int third;

        Samples(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /** The processes running now as the platform lists them, or null when it lists none. */
    public static java.util.List<com.tm.netperform.ProcessSnapshot> getRunningProcesses() {
        android.app.ActivityManager manager = (android.app.ActivityManager)
                CoreMediator.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> running = manager.getRunningAppProcesses();
        if (running == null) {
            return null;
        }
        java.util.List<com.tm.netperform.ProcessSnapshot> processes = new java.util.ArrayList<>();
        for (android.app.ActivityManager.RunningAppProcessInfo process : running) {
            processes.add(new com.tm.netperform.ProcessSnapshot(process));
        }
        return processes;
    }
}
