package com.raltatia.datacollection.network;

/**
 * A column of a measurement result: its name, value type and the SDK version that added it.
 */
public interface FieldDefinition {
    String getName();

    Class getType();

    int getMinVersion();
}
