package com.raltatia.datacollection.measurements.phonestate;

/**
 * Lifecycle of a set of phone-state listeners: start5 begins listening and stop ends it.
 */
public interface Monitor {

    void start5();

    void stop();

}
