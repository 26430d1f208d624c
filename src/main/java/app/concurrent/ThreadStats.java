/*
 * Counters for one thread: recordRun adds a run and its duration, recordBlocked counts busy-queue
 * sends, and writeJson reports them with the window's start and current time, then starts a new
 * window. The counters themselves are not cleared on write, so they keep growing across reports.
 */
package app.concurrent;

import json.JsonConvertible;
import json.JsonObject;
import app.net.info.Clock;

/**
 * Thread time stats
 *
 */
public class ThreadStats implements JsonConvertible {
    private final String threadName;

    int runnableCount = 0;

    int blockedCount;
    long computationTimeMs = 0L;

    private long startTimeMs = 0L;

    ThreadStats(String threadName) {
        this(Clock.now(), threadName);
    }

    private void resetStart() {
        startTimeMs = Clock.now();
    }

    synchronized void recordRun(long start, long end) {
        // A reversed interval is dropped entirely, neither counted nor timed; e.g. start 500 and
        // end 400 leave both counters unchanged.
        if(end < start)
            return;

        runnableCount++;
        computationTimeMs += (end - start);
    }

    ThreadStats(long startTime, String threadName) {
        this.startTimeMs = startTime;
        this.threadName = threadName;
    }

    synchronized void recordBlocked() {
        blockedCount++;
    }

    @Override
    public synchronized void writeJson(JsonObject json) {
        json.put("name", threadName);
        json.putLong("runnableCount", runnableCount);
        json.putLong("computationTimeMs", computationTimeMs);
        json.putLong("blockedCount", blockedCount);
        json.putTimestamp("tsStart", startTimeMs);
        json.putTimestamp("tsEnd", Clock.now());

        // The next report's tsStart is this moment.
        resetStart();
    }
}
