/*
 * Finds the app uid whose byte traffic grew most over a delay and records its counters. start
 * snapshots TrafficStats for every running process uid. A one-shot Timer then takes a second
 * snapshot after delayMillis, compares rx+tx byte totals per uid, and stores the winner's uid,
 * package name and both counter maps in the DataUsageData. getResult returns that same object
 * without waiting for the timer, so the fields set by the second snapshot stay unset if it is
 * called before the delay has passed.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.ActivityManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DataUsageMeasurement extends Measurement implements DataProvider
{
  /**
   * Replaced on each start call; a timer task from an earlier start keeps writing into its own
   * object.
   */
  public DataUsageData counters;
  /**
   * Milliseconds before the second snapshot; it is 0 with the no-arg constructor.
   */
  public int delayMillis;
  
  public DataUsageMeasurement() {}
  
  public DataUsageMeasurement(int delay)
  {
    delayMillis = delay;
  }
  
  public void start(MeasurementContext parameters)
  {
    final DataUsageData data = new DataUsageData();
    counters = data;
    
    List<ActivityManager.RunningAppProcessInfo> runningApps = new ArrayList<>();
    // If the manager or its process list is null, startTime and initialSnapshots stay null, and no
    // uid can be matched later.
    ActivityManager activityManager = (ActivityManager)AppContextHolder.context.getSystemService("activity");
    if (activityManager != null)
    {
      runningApps = activityManager.getRunningAppProcesses();
    }
    if (runningApps != null)
    {
      data.startTime = SystemClock.elapsedRealtime();
      data.initialSnapshots = new SparseArray<>();
      for (ActivityManager.RunningAppProcessInfo app : runningApps) {
        int uid = app.uid;
        // Several processes can share a uid, so put overwrites and each uid keeps the counters
        // read last.
        data.initialSnapshots.put(uid, data.getUidCounters(uid));
      }
    }
    // The second snapshot runs on the Timer's own thread, not the caller's, into this start's data.
    final Timer timer = new Timer();
    // after the delay, take a second snapshot and pick the uid with the largest byte change
    timer.schedule(new TimerTask()
    {
      public void run()
      {
        // The task runs once, so cancelling right away lets the Timer thread end.
        timer.cancel();
        List<ActivityManager.RunningAppProcessInfo> runningApps = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager)AppContextHolder.context.getSystemService("activity");
        if (activityManager != null)
        {
          runningApps = activityManager.getRunningAppProcesses();
        }
        if (runningApps != null)
        {
          data.endTime = SystemClock.elapsedRealtime();
          data.currentSnapshots = new SparseArray<>();
          for (ActivityManager.RunningAppProcessInfo app : runningApps)
          {
            int uid = app.uid;
            data.currentSnapshots.put(uid, data.getUidCounters(uid));
          }
          // corner starts at -1 so that a uid with zero change still wins over the sentinel; only
          // a strictly larger change replaces the leader, so ties keep the lower uid in
          // SparseArray key order, e.g. changes 0, 500, 500 pick the second uid.
          long corner = -1L;
          int topuid = -1;
          if ((data.initialSnapshots != null) && (data.currentSnapshots != null)) {
            for (int snapPos = 0; snapPos < data.currentSnapshots.size(); snapPos++)
            {
              int uid = data.currentSnapshots.keyAt(snapPos);
              Map<String, Long> newValue = data.currentSnapshots.get(uid);
              // Uids that appeared after the first snapshot have no initial entry and are skipped.
              Map<String, Long> oldValue = data.initialSnapshots.get(uid, null);
              if ((newValue == null) || (oldValue == null)) {
                continue;
              }
              // Subtracts in BigInteger, then narrows the result to long for the comparison.
              long summedChange = data.totalBytes(newValue).subtract(data.totalBytes(oldValue)).longValue();
              if (summedChange <= corner) {
                continue;
              }
              corner = summedChange;
              topuid = uid;
            }
          }
          // If no uid matched, topUid stays -1 and the lookups below give null maps, so getDelta
          // and getCounterIfSupported return null.
          data.topUid = topuid;
          data.topPackage = AppContextHolder.context.getPackageManager().getNameForUid(data.topUid);
          if (data.currentSnapshots != null) {
            data.topUidCurrent = data.currentSnapshots.get(data.topUid);
          }
          if (data.initialSnapshots != null) {
            data.topUidInitial = data.initialSnapshots.get(data.topUid, null);
          }
        }
      }
    }, delayMillis);
  }
  
  public int getTimeRequired()
  {
    // The time budget is the snapshot delay plus 100.
    return 100 + delayMillis;
  }
  
  public MeasurementResult getResult()
  {
    finish();
    return counters;
  }
  
  public MeasurementType getType()
  {
    return MeasurementType.APP_DATA_USAGE;
  }
}
