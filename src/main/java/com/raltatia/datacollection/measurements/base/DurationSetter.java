/*
 * Lets a caller store a duration on a result object.
 */
package com.raltatia.datacollection.measurements.base;

public interface DurationSetter {
    void setDuration(long duration);
}
