/*
 * Callback interface delivering a single int value through onValue.
 */
package com.raltatia.datacollection.measurements.playback;

public abstract interface IntListener
{
  public abstract void onValue(int value);
}
