/*
 * Takes a one-shot snapshot of device power and app state when start runs: whether the device is
 * in doze idle mode, whether power saving is on, and whether a foreground-importance process named
 * after the app's package is running. The three flags go into a fresh SystemStatus kept in status,
 * which getResult returns after calling finish. getTimeRequired returns zero, so the snapshot is
 * complete as soon as start returns. If the power service is missing, start returns before
 * touching status, so getResult returns whatever status held before, which is null if start never
 * succeeded.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.List;

public class DeviceStatusMeasurement
    extends Measurement
    implements DataProvider {

    public SystemStatus status;

    @Override
    public void start(MeasurementContext measurementContext) {
        PowerManager powerManager =
            (PowerManager) AppContextHolder.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        status = new SystemStatus();

        boolean isIdleMode = false;
        boolean isPowerSaveMode = false;

        // isDeviceIdleMode needs API 23 and isPowerSaveMode needs API 21, so on older releases the
        // matching flag stays false rather than null.
        if (Build.VERSION.SDK_INT >= 23) {
            isIdleMode = powerManager.isDeviceIdleMode();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            isPowerSaveMode = powerManager.isPowerSaveMode();
        }

        status.isDeviceIdle = isIdleMode;
        status.isPowerSaveMode = isPowerSaveMode;

        final ActivityManager activityManager =
            (ActivityManager)
                AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean aPIsAreInForeground = false;

        List<RunningAppProcessInfo> foregroundProcessInfo = null;

        // Without an activity service the process list stays null, the loop is skipped and
        // foregroundAppProcess is recorded as false.
        if (activityManager != null) {
            foregroundProcessInfo = activityManager.getRunningAppProcesses();
        }

        if (foregroundProcessInfo != null) {
            final String packageName =
                AppContextHolder.context.getPackageName();

            // A match needs both exactly foreground importance and a process name equal to the
            // package name, so a secondary process named like "package:service" never counts; the
            // first match ends the scan.
            for (RunningAppProcessInfo processInfo : foregroundProcessInfo) {
                // A foreground process of this application
                if (processInfo.importance
                    == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(packageName)) {

                    aPIsAreInForeground = true;

                    break;
                }
            }
        }

        status.foregroundAppProcess = aPIsAreInForeground;
    }

    @Override
    public MeasurementResult getResult() {
        finish();

        return status;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SYSTEM_STATUS;
    }
}
