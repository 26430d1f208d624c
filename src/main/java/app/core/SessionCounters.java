/*
 * Holds the counters for one reporting period: the auto time summed from uptime differences,
 * request counts and a media count. appendReport writes them as one JSON object, including the
 * partial time since the last accumulation, and then resets everything except the location time.
 * epochNow must come from the wall clock and uptimeNow from the uptime clock, because each one is
 * compared with a field kept on that clock.
 */
package app.core;

import app.net.info.Clock;
import app.prefs.AppPrefs;
import json.JsonObject;

public final class SessionCounters {
    private long pttStartTime = 0L;
    private int autoSeconds = 0;
    /**
     * Zero means no uptime has been recorded yet.
     */
    private long lastUpdateTime = 0L;

    private int activeRequests = 0;
    private int dataRequests = 0;
    private int mediaCount = 0;

    private long locationTime = 0L;

    public void incrementMediaCount() {
        mediaCount++;
    }

    public void incrementDataRequests() {
        dataRequests++;
    }

    public void incrementActiveRequests() {
        activeRequests++;
    }

    /**
     * The first call only records the time. Later calls add whole seconds since the previous call:
     * a gap of 2500 ms adds 2, and the remaining 500 ms is lost because lastUpdateTime moves to
     * now. A zero or negative gap adds nothing, but the time still moves.
     */
    public void accumulateAutoTime() {
        final long currentTime = Clock.uptime();
        if (lastUpdateTime > 0 && (currentTime - lastUpdateTime) > 0) {
            autoSeconds = (int) (autoSeconds + (currentTime - lastUpdateTime) / 1000);
        }
        lastUpdateTime = currentTime;
    }

    /**
     * Brings the auto time up to now; the service calls it when the system asks the app to trim
     * its memory, which may end the process.
     */
    public void trim() {
        accumulateAutoTime();
    }

    public long getLocationTime() {
        return locationTime;
    }

    public long getPttStartTime() {
        return pttStartTime;
    }

    public int getAutoSeconds() {
        return autoSeconds;
    }

    public int getActiveRequests() {
        return activeRequests;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getDataRequests() {
        return dataRequests;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    /**
     * Appends the counters to the report and resets them for the next period.
     */
    public void appendReport(StringBuilder share, long epochNow, long uptimeNow) {
        final JsonObject jb = new JsonObject();
        if (pttStartTime > 0) {
            // ptt is written only once a start time exists, as whole seconds from that start to
            // epochNow.
            jb.putLong("ptt", (int) ((epochNow - pttStartTime) / 1000));
        }
        // Time not yet accumulated is added here: with autoSeconds 30, lastUpdateTime 10000 and
        // uptimeNow 25000, paut is 15 + 30 = 45.
        jb.putLong("paut", (lastUpdateTime > 0 ? (int) ((uptimeNow - lastUpdateTime) / 1000) : 0) + autoSeconds);
        jb.putLong("pars", activeRequests);
        jb.putLong("pdrs", dataRequests);
        jb.putLong("pmp", mediaCount);
        jb.putTimestamp("plm", locationTime);
        jb.putLong("preb", AppPrefs.getRebootNumber());
        share.append(jb.toString());
        // Resetting right after writing keeps any span from being reported in two periods.
        reset(epochNow, uptimeNow);
    }


    public void setActiveRequests(int activeRequests) {
        this.activeRequests = activeRequests;
    }

    public void setDataRequests(int dataRequests) {
        this.dataRequests = dataRequests;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    private void reset(long epochNow, long uptimeNow) {
        // The next period's ptt is measured from this report.
        pttStartTime = epochNow;
        lastUpdateTime = uptimeNow;
        autoSeconds = 0;
        activeRequests = 0;
        dataRequests = 0;
        mediaCount = 0;
        // The stored reboot number is cleared together with the counters, so preb counts reboots
        // per period.
        AppPrefs.setRebootNumber(0);
    }

    public void setPttStartTime(long pttStartTime) {
        this.pttStartTime = pttStartTime;
    }

    public void setAutoSeconds(int autoSeconds) {
        this.autoSeconds = autoSeconds;
    }
}
