package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;

import java.util.EnumMap;
import java.util.Map;

/**
 * The state of one SIM's TelephonyManager, read when this is made.
 */
public class PerManagerState implements MeasurementResult {
    public final Map<StateField, Object> values = new EnumMap<>(StateField.class);

    public PerManagerState(TelephonyManager telephonyManager) {
        values.put(StateField.IS_NETWORK_ROAMING, telephonyManager.isNetworkRoaming());
    }

    public Object getValue(StateField field) {
        return values.get(field);
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        for (StateField field : StateField.values()) {
            ContentValuesHelper.put(contentValues, field.name(), values.get(field));
        }
        return contentValues;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public enum StateField {
        IS_NETWORK_ROAMING
    }
}
