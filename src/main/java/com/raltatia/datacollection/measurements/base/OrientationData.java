package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

/**
 * Device orientation in radians: azimuth, pitch and roll.
 */
public class OrientationData implements MeasurementResult {
    public float azimuth;
    public float pitch;
    public float roll;

    @Override
    public ContentValues toContentValues(ContentValues values) {
        ContentValuesHelper.put(values, OrientationField.AZIMUTH.getName(), azimuth);
        ContentValuesHelper.put(values, OrientationField.PITCH.getName(), pitch);
        ContentValuesHelper.put(values, OrientationField.ROLL.getName(), roll);
        return values;
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public enum OrientationField implements FieldDefinition {
        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class);

        public final Class type;
        public final int minVersion;

        OrientationField(int minVersion, Class type) {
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
