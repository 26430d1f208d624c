/*
 * Exposes a proximity reading's inherited value and accuracy as the fields PROXIMITY and
 * PROXIMITY_ACC, both declared as Float and both with 3025000 as their minimum version.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.network.FieldDefinition;

public class ProximitySensorValues extends SensorValues {

    @Override
    public FieldDefinition[] getFields() {
        return ProximitySensorType.values();
    }

    @Override
    public Object getFieldValue(FieldDefinition fieldDefinition) {
        // Only ProximitySensorType constants may be passed; any other FieldDefinition fails the
        // cast with a ClassCastException.
        switch ((ProximitySensorType) fieldDefinition) {
            case PROXIMITY:
                return value;
            case PROXIMITY_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    public enum ProximitySensorType implements FieldDefinition {
        PROXIMITY(3025000, Float.class),
        PROXIMITY_ACC(3025000, Float.class);

        public final int code;

        public final Class valueType;

        ProximitySensorType(final int code, final Class valueType) {

            this.code = code;
            this.valueType = valueType;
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
            // The constructor's code is returned as the minimum version, 3025000 for both fields.
            return code;
        }
    }
}
