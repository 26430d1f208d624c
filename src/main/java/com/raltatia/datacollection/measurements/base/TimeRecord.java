/*
 * Holds one millisecond timestamp and writes it as a Long under the key TIME. The field declares
 * java.sql.Time as its type, while the value put is the raw long. Its state is always EMPTY, so it
 * adds data without reporting a connection change.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.sql.Time;

public class TimeRecord implements MeasurementResult {

    public long timestamp;

    @Override
    public ContentValues toContentValues(ContentValues v) {
        for (FieldDefinition field : TimeField.values()) {
            // The long is boxed as it stands, so an unset timestamp is written as 0, never as
            // null.
            ContentValuesHelper.put(v, field.getName(), field == TimeField.TIME ? Long.valueOf(timestamp) : null);
        }

        return v;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public enum TimeField implements FieldDefinition {
        /**
         * toContentValues uses the constant name TIME as the key.
         */
        TIME(3000000, Time.class);

        public final Class valueType;
        public final int code;

        TimeField(final int code, final Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getMinVersion() {
            // The minimum version is the code given to the constructor, 3000000 for TIME.
            return code;
        }
    }
}
