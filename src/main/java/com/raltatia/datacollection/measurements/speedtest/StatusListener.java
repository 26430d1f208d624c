package com.raltatia.datacollection.measurements.speedtest;

/**
 * A listener a host registers for a test's status.
 */
public interface StatusListener {
}
