/*
 * Holds a three-state call flag and maps it to a connection state; it writes no values to the
 * ContentValues it is given.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;

public class CallState implements MeasurementResult {
    public Boolean callActive;

    @Override
    public ConnectionState getState() {
        // null means the call state was not determined and is reported as EMPTY; true gives
        // CALL_STARTED and false gives CALL_ENDED.
        if (callActive == null) {
            return ConnectionState.EMPTY;
        }

        return callActive ? ConnectionState.CALL_STARTED
                : ConnectionState.CALL_ENDED;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        return cv;
    }
}
