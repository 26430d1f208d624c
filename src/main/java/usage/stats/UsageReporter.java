/*
 * Turns new call sessions into records and stores them in a Database. Each process call covers the
 * time from the last saved sync point up to now, then moves that point to now and saves it in
 * AppPrefs so the next call continues from there. The constructor and every process call also run
 * refreshIfDue, which sets the database period to 60 on construction and after that at most once
 * per day.
 */
package usage.stats;

import android.os.Build;
import android.text.format.DateUtils;

import app.core.CdrRecord;
import app.core.CoreMediator;
import app.core.RoMonitor;
import app.calllog.CallSession;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;

import com.tm.netperform.Database;

public final class UsageReporter {

    private final Database sink;
    BucketBuilder builder;
    private long lastSync = AppPrefs.getLastCallTs(Clock.now());
    long lastReset = Clock.now();

    public UsageReporter(Database sink) {
        this.sink = sink;
        builder = new BucketBuilder();
        refreshIfDue(true);
    }

    private void flush() {
        RoMonitor core = CoreMediator.getCore();
        if (core != null) {
            core.startScreenTracking();
        }
    }

    private void recordEvent() {
        RoMonitor core = CoreMediator.getCore();
        if (core != null) {
            core.getJobHolder().trigger(1);
        }
    }

    /**
     * Returns -1 only when builder is null; otherwise it returns the number of type 2 records. A
     * count of zero below JELLY_BEAN triggers job 1. lastSync advances even when nothing was
     * built.
     */
    public int process(CallSession[] sessions) {
        int spent = -1;
        if (builder == null) {
            return spent;
        }
        final long now = Clock.now();
        final CdrRecord[] db = builder.build(sessions, lastSync, now);
        if (db.length > 0) {
            sink.storeRecords(db);
            flush();
        }
        spent = countSpentBuckets(db);
        if (spent == 0) {
            if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                recordEvent();
            }
        }
        lastSync = now;
        AppPrefs.setLastCallTs(lastSync);
        refreshIfDue(false);
        return spent;
    }

    private int countSpentBuckets(CdrRecord[] db) {
        int counter = 0;
        for (CdrRecord dbd : db) {
            if (dbd.type == 2) {
                counter++;
            }
        }
        return counter;
    }

    // runs at most once a day unless forced
    private void refreshIfDue(boolean force) {
        // With lastReset at T, the period is refreshed only once now exceeds T plus 86,400,000 ms.
        boolean dueTime = Clock.now() > lastReset + DateUtils.DAY_IN_MILLIS;
        if (dueTime || force) {
            sink.setPeriod(60);
            lastReset = Clock.now();
        }
    }

    public CdrRecord[] fetchBuckets() {
        return sink.getRecords();
    }
}
