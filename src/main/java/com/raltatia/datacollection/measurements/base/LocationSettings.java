/*
 * Holds two thread-safe on/off flags, balanced-power mode and location enabled, both starting
 * false. toString prints their current values.
 */
package com.raltatia.datacollection.measurements.base;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationSettings {
    public AtomicBoolean balancePowerEnabled = new AtomicBoolean(false);
    public AtomicBoolean locationEnabled = new AtomicBoolean(false);

    @Override
    public String toString() {
        return "LocationSettings{" +
                "mBalancePowerEnabled=" + balancePowerEnabled +
                ", mLocationEnabled=" + locationEnabled +
                '}';
    }
}
