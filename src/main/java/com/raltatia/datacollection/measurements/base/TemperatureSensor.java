/*
 * Despite the class name, this extends SensorValues and is a value holder, not a measurement. It
 * maps the inherited value and accuracy onto TEMPERATURE and TEMPERATURE_ACC, declared as Float
 * and Integer with minimum version 3000000.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.network.FieldDefinition;

public class TemperatureSensor extends SensorValues {

    @Override
    public FieldDefinition[] getFields() {
        return TemperatureSensorType.values();
    }

    @Override
    public Object getFieldValue(FieldDefinition fieldDefinition) {
        // Only TemperatureSensorType constants may be passed; any other FieldDefinition fails the
        // cast with a ClassCastException.
        switch ((TemperatureSensorType) fieldDefinition) {
            case TEMPERATURE:
                return value;
            case TEMPERATURE_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    public enum TemperatureSensorType implements FieldDefinition {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class);

        public final Class valueType;
        public final int code;

        TemperatureSensorType(int code, Class valueType) {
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
            // The constructor's code is returned as the minimum version.
            return code;
        }
    }
}
