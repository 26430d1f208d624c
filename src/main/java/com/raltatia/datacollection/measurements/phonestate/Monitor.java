package com.raltatia.datacollection.measurements.phonestate;

/**
 * Lifecycle of a set of phone-state listeners: start begins listening and stop ends it.
 */
public interface Monitor {

    void start();

    void stop();

}
