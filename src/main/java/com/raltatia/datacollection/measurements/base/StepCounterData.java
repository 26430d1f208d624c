package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

/**
 * Whether a step was detected in the listening window, and the window's length.
 */
public class StepCounterData implements MeasurementResult, DurationSetter {
    public static StepCounterData instance;
    public long duration;

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        ContentValuesHelper.put(values, StepField.STEP_OCC.getName(), duration > 0);
        ContentValuesHelper.put(values, StepField.STEP_DETECT_DUR.getName(), duration);
        return values;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public enum StepField implements FieldDefinition {
        STEP_OCC(3000000, Boolean.class),
        STEP_DETECT_DUR(3000000, Long.class);

        public final Class type;
        public final int minVersion;

        StepField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }
    }
}
