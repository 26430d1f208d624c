/*
 * Columns of the signal table, each with the minimum version it applies from and its value class,
 * exposed through FieldDefinition under the constant name.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.network.FieldDefinition;

public enum SignalTableColumn implements FieldDefinition {
    /**
     * TIME, NETWORK_TYPE and SAMPLES apply from 4016; the other three apply from 4036.
     */
    TIME(4016, Long.class),
    NETWORK_TYPE(4016, String.class),
    NETWORK_TYPE_INT(4036, Integer.class),
    SS_STATE(4036, Integer.class),
    SS_ROAMING(4036, Integer.class),
    SAMPLES(4016, Long.class);

    public final Class type;
    public final int minVersion;

    SignalTableColumn(int minVersion, Class type) {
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
