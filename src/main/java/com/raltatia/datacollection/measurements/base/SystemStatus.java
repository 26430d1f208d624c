/*
 * Holds the three nullable flags measured by DeviceStatusMeasurement and writes them to
 * ContentValues. toContentValues loops over SystemStatusField, so each constant's name is the key
 * and its switch case picks the flag; a constant added without a case is written as null. getState
 * returns null because this result describes no connection change.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.io.Serializable;

public class SystemStatus
    implements MeasurementResult, Serializable {

    /**
     * Boxed Booleans stay null until a measurement sets them, and that null is what gets written.
     */
    public Boolean foregroundAppProcess;
    public Boolean isDeviceIdle;
    public Boolean isPowerSaveMode;

    /**
     * Each constant's name is its stored column name, so renaming a constant renames the column.
     * All three columns came with version 3035000.
     */
    public enum SystemStatusField
        implements FieldDefinition {
        FOREGROUND_APP_PROCESS(3035000, Boolean.class),
        IS_DEVICE_IDLE(3035000, Boolean.class),
        IS_POWER_SAVE_MODE(3035000, Boolean.class);

        public final Class valueType;
        public final int minVersion;

        SystemStatusField(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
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
            return minVersion;
        }

    }


    @Override
    public ConnectionState getState() {
        return null;
    }

    @Override
    public ContentValues toContentValues(
        ContentValues contentValues) {
        for (SystemStatusField field :
            SystemStatusField.values()) {

            // Starting from null means a field without a case is still written, with a null value,
            // instead of being skipped.
            Boolean valueToPut = null;
            switch (field) {
                case FOREGROUND_APP_PROCESS:
                    valueToPut = foregroundAppProcess;
                    break;
                case IS_DEVICE_IDLE:
                    valueToPut = isDeviceIdle;
                    break;
                case IS_POWER_SAVE_MODE:
                    valueToPut = isPowerSaveMode;
                    break;
            }

            ContentValuesHelper.put(contentValues,
                field.getName(),
                valueToPut);
        }

        return contentValues;
    }
}
