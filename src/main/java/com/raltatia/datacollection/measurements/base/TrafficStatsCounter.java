/*
 * Answers CounterSource from device-wide TrafficStats counters using nested switches on scope,
 * direction and unit; any combination that no case matches leaves the result null.
 */
package com.raltatia.datacollection.measurements.base;

import android.net.TrafficStats;

/**
 * Reads counters from android.net.TrafficStats. Direction ordinal 0 is tx and 1 is rx; unit
 * ordinal 0 is bytes and 1 is packets. Reordering the DataUsageSnapshot enums changes which counter
 * is read.
 */
public class TrafficStatsCounter
  implements CounterSource
{
  /**
   * Scope ordinals above 1 fall through and return null.
   */
  public Long readCounter(DataUsageSnapshot.NetworkType scope, DataUsageSnapshot.Direction direction, DataUsageSnapshot.Counter unit)
  {
    Long val = null;
    // scope 0: mobile counters, scope 1: total minus mobile
    switch (scope.ordinal())
    {
    case 0: 
      switch (direction.ordinal())
      {
      case 0: 
        switch (unit.ordinal())
        {
        case 0: 
          // TrafficStats returns -1 (UNSUPPORTED) when the device lacks a counter, and that value
          // is passed on unchanged.
          val = Long.valueOf(TrafficStats.getMobileTxBytes());
          break;
        case 1: 
          val = Long.valueOf(TrafficStats.getMobileTxPackets());
          break;
        }
        break;
      case 1: 
        switch (unit.ordinal())
        {
        case 0: 
          val = Long.valueOf(TrafficStats.getMobileRxBytes());
          break;
        case 1: 
          val = Long.valueOf(TrafficStats.getMobileRxPackets());
        }
        break;
      }
      break;
    case 1: 
      switch (direction.ordinal())
      {
      case 0: 
        switch (unit.ordinal())
        {
        case 0: 
          // Non-mobile traffic is derived by subtraction, e.g. total tx 9000 and mobile tx 2000
          // give 7000.
          val = Long.valueOf(TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes());
          break;
        case 1: 
          val = Long.valueOf(TrafficStats.getTotalTxPackets() - TrafficStats.getMobileTxPackets());
          break;
        }
        break;
      case 1: 
        switch (unit.ordinal())
        {
        case 0: 
          val = Long.valueOf(TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes());
          break;
        case 1: 
          val = Long.valueOf(TrafficStats.getTotalRxPackets() - TrafficStats.getMobileRxPackets());
        }
        break;
      }
      break;
    }
    return val;
  }
}
