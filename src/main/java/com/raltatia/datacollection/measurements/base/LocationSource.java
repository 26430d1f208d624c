/*
 * Exposes whether location updates are running, the last TimeFixedLocation fix, and registration
 * of listeners for fixes.
 */
package com.raltatia.datacollection.measurements.base;

public abstract interface LocationSource
{
  public abstract boolean isRunning();
  
  public abstract TimeFixedLocation getLastLocation();
  
  public abstract void addListener(TimeFixedLocationListener listener);
  
  public abstract void removeListener(TimeFixedLocationListener listener);
}
