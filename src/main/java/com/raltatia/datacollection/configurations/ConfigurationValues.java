package com.raltatia.datacollection.configurations;

/**
 * The configuration in force when a result is dispatched.
 */
public class ConfigurationValues {
    public final Configuration configuration;

    public ConfigurationValues(Configuration configuration) {
        this.configuration = configuration;
    }
}
