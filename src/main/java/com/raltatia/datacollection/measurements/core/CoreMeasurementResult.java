package com.raltatia.datacollection.measurements.core;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;

/**
 * The core reading sent with each upload: when it was taken and whether it is the first one.
 */
public class CoreMeasurementResult implements MeasurementResult {
    public final long timestamp = System.currentTimeMillis();

    @Override
    public ContentValues toContentValues(ContentValues values) {
        values.put("TIME", timestamp);
        values.put("FIRST_READING", !LocalPrefs.LocalPrefsHolder.instance.getPreferences()
                .getBoolean("is_first_core_reading_sent", false));
        return values;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }
}
