package com.raltatia.datacollection.measurements.interfaces;

import com.raltatia.datacollection.measurements.phonestate.Monitor;

import java.util.Set;

/**
 * A measurement whose results come from monitors that must be running.
 */
public interface DependencyProvider {
    Set<Monitor> getMonitors();
}
