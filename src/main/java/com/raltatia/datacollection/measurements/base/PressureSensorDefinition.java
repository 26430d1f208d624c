/*
 * Describes the two stored fields of a pressure reading and maps them to the values held by
 * SensorValues: PRESSURE gives the sensor value and PRESSURE_ACC its accuracy. Callers can walk
 * getFields and ask getFieldValue for each entry.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.network.FieldDefinition;

public class PressureSensorDefinition extends SensorValues {
    @Override
    public FieldDefinition[] getFields() {
        return PressureField.values();
    }

    @Override
    public Object getFieldValue(FieldDefinition fieldDefinition) {
        // Only PressureField constants are accepted; a definition from another enum makes the cast
        // throw ClassCastException, and the default case is reached by no current constant.
        switch ((PressureField) fieldDefinition) {
            case PRESSURE:
                return value;
            case PRESSURE_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    public static enum PressureField implements FieldDefinition {
        /**
         * Both fields came with version 3000000, and each constant's name is the field name.
         */
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Integer.class);

        public final Class valueType;
        public final int minVersion;

        PressureField(int minVersion, Class valueType) {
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
}
