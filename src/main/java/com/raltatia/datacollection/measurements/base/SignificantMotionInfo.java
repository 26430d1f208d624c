/*
 * Result for the significant-motion trigger. It holds a duration set through DurationSetter and
 * writes it together with an occurrence flag. One static instance is shared through the instance
 * field.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

public class SignificantMotionInfo implements MeasurementResult, DurationSetter {
    public long duration;
    /**
     * Set lazily by SignificantMotionMeasurement.getResultBuilder and shared from then on.
     */
    public static SignificantMotionInfo instance;

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (SignificantMotionField sigMotionField : SignificantMotionField.values()) {
            String name = sigMotionField.getName();

            Object value = null;

            // Each constant's name() is the key. SIG_MOTION_OCC is written as false on every call,
            // and the duration is written as a boxed long.
            switch (sigMotionField) {
                case SIG_MOTION_DETECT_DUR:
                    value = duration;
                    break;
                case SIG_MOTION_OCC:
                    value = false;
                    break;
            }

            ContentValuesHelper.put(cv, name, value);
        }

        return cv;
    }


    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public enum SignificantMotionField implements FieldDefinition {
        /**
         * Declaration order puts the occurrence flag first, and both constants share one minimum
         * version.
         */
        SIG_MOTION_OCC(3000000, Boolean.class),
        SIG_MOTION_DETECT_DUR(3000000, Long.class),
        ;
        public final Class type;
        public final int minVersion;

        SignificantMotionField(int minVersion, Class type) {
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
}}
