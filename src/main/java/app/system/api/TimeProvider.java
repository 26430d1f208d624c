/*
 * Supplies wall-clock, uptime, boot and elapsed times, and the current Date.
 */
package app.system.api;

import java.util.Date;

public interface TimeProvider {
    long getWallClockTime();

    long getUptimeMillis();

    long getBootTime();

    long getElapsedTime();

    Date getCurrentDate();
}
