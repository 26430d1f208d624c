/*
 * Declares an empty interface; implementing it requires no methods.
 */
package com.raltatia.datacollection.measurements.base;

public interface ResultMarker {
}
