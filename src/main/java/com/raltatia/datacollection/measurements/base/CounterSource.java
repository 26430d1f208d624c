package com.raltatia.datacollection.measurements.base;

public abstract interface CounterSource
{
  /**
   * Returns the counter for the given scope, direction and unit.
   */
  public abstract Long readCounter(TrafficCounter.Scope scope, TrafficCounter.Direction direction, TrafficCounter.Unit unit);
}
