package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

/**
 * Status reflects the shared flag at the moment getState is called, so two calls on the same
 * result can disagree.
 */
public class IntensiveDataTransferResult implements MeasurementResult {
    @Override
    public ConnectionState getState() {
        boolean active = IntensiveDataTransferReceiver.intensiveTransferActive.get();
        if (active) {
            return ConnectionState.INTENSIVE_DATA_TRANSFER_ON;
        }
        return ConnectionState.INTENSIVE_DATA_TRANSFER_OFF;
    }

    @Override
    public ContentValues toContentValues(final ContentValues contentValues) {
        return contentValues;
    }
}
