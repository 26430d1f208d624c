package com.raltatia.datacollection.measurements.interfaces;

import android.content.ContentValues;

import com.raltatia.datacollection.models.events.ConnectionState;

/**
 * The result of a measurement: its columns and the event it reports.
 */
public interface MeasurementResult {
    /**
     * Puts this result's columns into the given values and returns them.
     */
    ContentValues toContentValues(ContentValues values);

    ConnectionState getState();
}
