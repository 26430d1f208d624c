/*
 * Reads the app's standby bucket once at start and hands it back as an AppStandbyStatus from
 * getResult. The read needs Android P or newer; on older versions, or when the usage stats service
 * is absent, the bucket is -1. getTimeRequired returns 0, so the result is ready as soon as start
 * returns.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class ApplicationStatusMeasurement extends Measurement implements DataProvider {
    public AppStandbyStatus standbyState;

    public ApplicationStatusMeasurement() {
    }

    @Override
    public void start(MeasurementContext context) {
        // Each start makes a fresh result object, so a later start leaves an object returned
        // earlier untouched.
        standbyState = new AppStandbyStatus();

        UsageStatsManager usm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (UsageStatsManager) AppContextHolder.context.getSystemService(Context.USAGE_STATS_SERVICE)
                : null;
        // -1 marks that no reading was possible.
        int appStandbyBucket = usm != null ? usm.getAppStandbyBucket() : -1;
        standbyState.bucket = appStandbyBucket;
    }

    @Override
    public MeasurementResult getResult() {
        // Returns null if start has not run yet.
        finish();
        return standbyState;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.APPLICATION_STATUS;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
