/*
 * Records a base time plus the uptime milliseconds elapsed since startUptime, measured once at
 * construction.
 */
package com.raltatia.datacollection.measurements.playback;

import android.os.SystemClock;

public class ElapsedTimer
{
  public long baseTime;
  public long elapsedTime;
  
  public ElapsedTimer(long baseTime, long startUptime)
  {
    this.baseTime = baseTime;
    elapsedTime = (SystemClock.uptimeMillis() - startUptime);
  }
}
