package app.net.usage;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks network session patterns and identifies upload/download bursts
 */
public class SessionTracker {
    ArrayList<TrafficSample> samples;
    TrendDirection trend;
    private ProcessUsageCollector collector = new ProcessUsageCollector();
    private String name; // tag passed on to the session analysis

    SessionTracker(String name) {
        this.name = name;
        this.trend = TrendDirection.UNKNOWN;
        this.samples = new ArrayList<>();
    }

    enum TrendDirection {
        UNKNOWN,
        DOWNLOAD,  // download, rx greater than tx
        UPLOAD // upload, tx greater than rx
    }

    /**
     * The first argument is the newer sample. A step continues the session when it lasts at most
     * 2500 ms and moves at least 2 bytes per ms in either direction. For example, 5000 bytes in
     * 2500 ms passes, while 4999 bytes gives 1 and fails. Two samples of the same ms do not.
     */
    static boolean isContinuation(TrafficSample first, TrafficSample sample) {
        long deltaRx = first.rxBytes - sample.rxBytes;
        long deltaTx = first.txBytes - sample.txBytes;
        long duration = first.timestamp - sample.timestamp;
        return duration > 0 && duration <= 2500 && ((deltaRx / duration > 1) || (deltaTx / duration > 1));
    }

    static boolean sameNetwork(TrafficSample first, TrafficSample sample) {
        return first.cell != null && sample.cell != null
                && sample.cell.equals(first.cell);
    }

    static boolean sameApp(TrafficSample first, TrafficSample sample) {
        return first.app != null && sample.app != null
                && sample.app.equals(first.app);
    }

    /**
     * Compares the screenOn flags of the two samples.
     */
    static boolean sameNetworkType(TrafficSample first, TrafficSample sample) {
        return first.screenOn == sample.screenOn;
    }

    static boolean sameDataState(TrafficSample first, TrafficSample sample) {
        // A null data state on either side never matches, so it always ends the session.
        return first.dataState != null && sample.dataState != null
                && sample.dataState.equals(first.dataState);
    }

    static boolean sameDataMode(TrafficSample first, TrafficSample sample) {
        return first.mobileNetwork == sample.mobileNetwork;
    }

    /**
     * The first argument is the newer sample. Equal deltas count as upload.
     */
    static TrendDirection trendBetween(TrafficSample first, TrafficSample sample) {
        long deltaRx = first.rxBytes - sample.rxBytes;
        long deltaTx = first.txBytes - sample.txBytes;
        return deltaRx > deltaTx ? TrendDirection.DOWNLOAD : TrendDirection.UPLOAD;
    }

    static boolean sameTrend(TrafficSample first, TrafficSample sample, TrendDirection trend) {
        return trendBetween(first, sample) == trend;
    }

    void refreshUsage() {
        collector.refreshProcesses();
    }

    /**
     * The first pair of a session fixes the trend until reset, so a later pair in the other
     * direction ends the session.
     */
    public void addSample(TrafficSample sample) {
        if (samples.isEmpty()) {
            samples.add(sample);
            return;
        }
        TrafficSample preceding = samples.get(samples.size() - 1);
        if (trend == TrendDirection.UNKNOWN) {
            trend = trendBetween(sample, preceding);
        }
        boolean match = sameTrend(sample, preceding, this.trend) && isContinuation(sample, preceding);
        boolean sameCurrent = match && sameNetwork(sample, preceding) && sameApp(sample, preceding);
        boolean sameMode = sameCurrent && sameNetworkType(sample, preceding) &&
                sameDataState(sample, preceding) && sameDataMode(sample, preceding);
        // start a new stream of samples when the last one was different
        if (!sameMode) {
            // Flushing clears the list, so the differing sample becomes the first sample of the
            // new session.
            flushSession();
            samples.add(sample);
        } else {
            samples.add(sample);
            if (samples.size() == 2) {
                // the second sample carries the per-uid counters at the start of the session
                samples.get(1).uidSnapshots = collector.buildUidSnapshots();
            }
        }
    }

    void reset() {
        samples.clear();
        trend = TrendDirection.UNKNOWN;
    }

    /**
     * Attaches the per-uid counters to the last sample and analyzes the collected samples on a
     * background thread if there are at least three, then resets the sampling.
     * Returns whether an analysis was started.
     */
    boolean flushSession() {
        boolean flushed = false;
        if (samples.size() >= 3) {
            flushed = true;
            // The copy lets reset clear samples while the task thread reads its own list. The
            // sample objects are still shared.
            List<TrafficSample> copy = new ArrayList<>(samples);
            // The end-of-session counters are attached before reset, on the sample the task will
            // use as last.
            copy.get(copy.size() - 1).uidSnapshots = collector.buildUidSnapshots();
            SessionStatsTask task = new SessionStatsTask(copy, this.name);
            new Thread(task).start();
        }
        reset();
        return flushed;
    }
}
