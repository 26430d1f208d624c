/*
 * Returns one traffic counter chosen by network scope, direction and unit, or null.
 */
package com.raltatia.datacollection.measurements.base;

public abstract interface CounterSource
{
  public abstract Long readCounter(DataUsageSnapshot.NetworkType scope, DataUsageSnapshot.Direction direction, DataUsageSnapshot.Counter unit);
}
