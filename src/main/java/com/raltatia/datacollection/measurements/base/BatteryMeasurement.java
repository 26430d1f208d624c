/*
 * Takes a single battery snapshot when started and returns it as a BatteryInfo from getResult. No
 * receiver stays registered: the sticky battery broadcast is fetched once and parsed during start,
 * so getTimeRequired is 0.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class BatteryMeasurement extends Measurement implements DataProvider {

    public BatteryInfo batteryState;

    public BatteryMeasurement() {
    }

    @Override
    public void start(MeasurementContext context) {
        this.batteryState = new BatteryInfo();

        // The battery status intent is a sticky intent, so calling registerReceiver with a null
        // receiver is enough to obtain the latest battery status.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver returns null when no matching sticky broadcast exists, and parseIntent
        // then receives that null.
        Intent batteryStatus = AppContextHolder.context
                .registerReceiver(null, ifilter);

        this.batteryState.parseIntent(batteryStatus);
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        // Null if start has not run yet.
        return batteryState;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.BATTERY;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
