/*
 * Exposes a humidity reading's inherited value and accuracy as two named fields, HUMIDITY and
 * HUMIDITY_ACC, both with 3000000 as their minimum version.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.network.FieldDefinition;

public class HumiditySensorValues extends SensorValues {

    @Override
    public FieldDefinition[] getFields() {
        return HumidityField.values();
    }

    @Override
    public Object getFieldValue(FieldDefinition fieldDefinition) {
        // Only HumidityField constants may be passed; a field from another enum fails the cast
        // with a ClassCastException before any case is checked.
        switch ((HumidityField) fieldDefinition) {

            case HUMIDITY:
                return value;
            case HUMIDITY_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    public enum HumidityField implements FieldDefinition {
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class);

        public final Class valueType;
        public final int code;

        HumidityField(final int code, final Class valueType) {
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

        /**
         * The constructor's code doubles as the minimum version, so both fields report 3000000.
         */
        @Override
        public int getMinVersion() {
            return code;
        }
    }
}
