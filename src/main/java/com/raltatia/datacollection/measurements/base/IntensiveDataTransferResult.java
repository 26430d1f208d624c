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
            ConnectionState connectionState = ConnectionState.INTENSIVE_DATA_TRANSFER_ON;
            return connectionState;
        }
        ConnectionState connectionState2 = ConnectionState.INTENSIVE_DATA_TRANSFER_OFF;
        return connectionState2;
    }

    @Override
    public ContentValues toContentValues(final ContentValues contentValues) {
        return contentValues;
    }
}
