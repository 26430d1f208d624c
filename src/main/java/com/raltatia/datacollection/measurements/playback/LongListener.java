/*
 * Callback interface delivering a single long time through onTime.
 */
package com.raltatia.datacollection.measurements.playback;

public abstract interface LongListener
{
  public abstract void onTime(long time);
}
