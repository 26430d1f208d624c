/*
 * Analyzes one finished traffic session on its own thread. run takes the first, second and last
 * samples and checks that they form a usable window. It then derives device-wide and per-app
 * volumes and rates, the peak signal level, a score and the top step bitrates, and hands itself to
 * SessionReportBuilder. Per-uid counters are read only from the second and last samples, where
 * SessionTracker attaches snapshots, while device totals span the first sample to the last.
 * analyze writes the fields, and the builder only reads them afterwards.
 */
package app.net.usage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SessionStatsTask implements Runnable {
    TrafficSample firstSample;
    TrafficSample secondSample;
    TrafficSample lastSample;
    // device-wide deltas and average kbit/s during the session
    int rxDeltaKb;
    int txDeltaKb;
    int rxBitrate;
    int txBitrate;
    // per-app deltas and average kbit/s during the session
    int appRxKb;
    int appTxKb;
    int appRxBitrate;
    int appTxBitrate;
    int peakLevel = -1;
    int firstDataState = -1;
    /**
     * Gains 1 when the first sample's data state is false and 4 when the peak level is 3, so it
     * ends as 0, 1, 4 or 5.
     */
    int score = 0;
    // up to 5 highest bitrates between consecutive samples, in kbit/s
    TreeSet<Integer> bitrateHistory = new TreeSet<>();
    private List<TrafficSample> samples;
    private UidSnapshot topUid = null;
    private String tag;

    SessionStatsTask(List<TrafficSample> samples, String tag) {
        this.samples = samples;
        this.tag = tag;
    }

    /**
     * A window is usable only with all three samples, a nonzero start time, per-uid counters on
     * the second and last samples, and more than 2000 ms between the first and last samples.
     */
    static boolean isValidWindow(TrafficSample first, TrafficSample second, TrafficSample last) {
        if (first == null || second == null || last == null) return false;
        if (first.timestamp == 0) return false;
        if (second.uidSnapshots.isEmpty() || last.uidSnapshots.isEmpty()) return false;
        return (last.timestamp - first.timestamp) > 2000;
    }

    static UidSnapshot pickDominantUid(TrafficSample first, TrafficSample last) {
        UidSnapshot topUid = findBiggestChange(first.uidSnapshots, last.uidSnapshots);
        if (topUid == null) return null;
        if (!first.uidSnapshots.containsKey(topUid.uid) || !last.uidSnapshots.containsKey(topUid.uid)) {
            return null;
        }
        // Totals are in kB (bytes divided by 1000, truncated), taken over the same two samples as
        // the app deltas.
        long totalRxKb = (last.rxBytes - first.rxBytes) / 1000;
        long totalTxKb = (last.txBytes - first.txBytes) / 1000;
        long appRxKb = (last.uidSnapshots.get(topUid.uid).rxBytes - first.uidSnapshots.get(topUid.uid).rxBytes) / 1000;
        long appTxKb = (last.uidSnapshots.get(topUid.uid).txBytes - first.uidSnapshots.get(topUid.uid).txBytes) / 1000;
        boolean download = totalRxKb > totalTxKb;
        // The app is dominant when it carries more than 70% of the larger direction. With 1000 kB
        // received in total, 701 kB passes (7010 > 7000) and 700 kB does not. Equal totals match
        // neither branch and give null.
        boolean dominant = (download && (appRxKb * 10 > totalRxKb * 7)) ||
                (totalRxKb < totalTxKb && (appTxKb * 10 > totalTxKb * 7));
        return dominant ? topUid : null;
    }

    static int dataStateOf(TrafficSample first) {
        // Maps null to -1, true to 1 and false to 0.
        return first.dataState == null ? -1 : (first.dataState ? 1 : 0);
    }

    static int peakLevelOf(List<TrafficSample> samples) {
        if (samples == null || samples.isEmpty()) return -1;
        // Starting at -1 means an empty list, or levels all at or below -1, give -1.
        int peak = -1;
        for (TrafficSample sample : samples) {
            if (sample.signalLevel > peak) {
                peak = sample.signalLevel;
            }
        }
        return peak;
    }

    static UidSnapshot findBiggestChange(
            HashMap<Integer, UidSnapshot> firstSnapshot, HashMap<Integer, UidSnapshot> lastSnapshot) {
        UidSnapshot uid = null;
        if (firstSnapshot == null || firstSnapshot.isEmpty() ||
                lastSnapshot == null || lastSnapshot.isEmpty()) {
            return uid;
        }
        // Starting from 0 means a uid needs a positive change to be picked; on a tie the entry met
        // first in the map's iteration order stays.
        long max = 0;
        for (Map.Entry<Integer, UidSnapshot> entry : firstSnapshot.entrySet()) {
            if (!lastSnapshot.containsKey(entry.getKey())) continue;
            UidSnapshot lastUid = lastSnapshot.get(entry.getKey());
            long rxChange = lastUid.rxBytes - entry.getValue().rxBytes;
            long txChange = lastUid.txBytes - entry.getValue().txBytes;
            // Each uid is judged by its larger direction, so one with 50000 bytes in and 900000
            // out competes with 900000.
            if ((rxChange > txChange) && (rxChange > max)) {
                uid = entry.getValue();
                max = rxChange;
            } else if (rxChange <= txChange && txChange > max) {
                uid = entry.getValue();
                max = txChange;
            }
        }
        return uid;
    }

    static TreeSet<Integer> computeBitrates(List<TrafficSample> samples, int maxSteps) {
        TreeSet<Integer> bitrates = new TreeSet<>();
        if (maxSteps <= 0 || samples == null || samples.isEmpty()) return bitrates;
        // Every step measures one direction, chosen by which of rx and tx grew more over the whole
        // list.
        boolean downloadTrend = samples.get(samples.size() - 1).rxBytes - samples.get(0).rxBytes >
                samples.get(samples.size() - 1).txBytes - samples.get(0).txBytes;
        for (int i = 1; i < samples.size(); i++) {
            bitrates.add(bitrateBetween(samples.get(i - 1), samples.get(i), downloadTrend));
        }
        // The set already drops duplicate rates, and removing the smallest until maxSteps remain
        // keeps the highest. For {100, 300, 800, 1200, 2000, 2500} with 5, only 100 is dropped.
        while (bitrates.size() > maxSteps) {
            bitrates.pollFirst();
        }
        return bitrates;
    }

    static int bitrateBetween(TrafficSample first, TrafficSample sample, boolean downloadTrend) {
        long timeS = sample.timestamp - first.timestamp;
        if (timeS <= 0) return 0;
        long bytes = downloadTrend ? (sample.rxBytes - first.rxBytes) : (sample.txBytes - first.txBytes);
        // Bytes times 8 over ms gives kbit/s, so 250000 bytes in 1000 ms yields 2000. A span of
        // zero or less gives 0.
        return (int) ((bytes * 8) / timeS);
    }

    private void analyze(List<TrafficSample> samples) {
        firstDataState = dataStateOf(firstSample);
        if (firstDataState == 0) score++;

        peakLevel = peakLevelOf(samples);
        if (peakLevel == 3) score += 4;

        bitrateHistory = computeBitrates(samples, 5);
        // The dominant uid is chosen from the second and last samples, the two that carry per-uid
        // counters.
        topUid = pickDominantUid(secondSample, lastSample);

        computeDeltas(firstSample, lastSample);
        computeAppRates(topUid, secondSample, lastSample);
    }

    @Override
    public void run() {
        // Fewer than two samples, or an invalid window below, end the task without a report.
        if (samples == null || samples.size() < 2) return;

        firstSample = samples.get(0);
        secondSample = samples.get(1);
        lastSample = samples.get(samples.size() - 1);

        if (!isValidWindow(firstSample, secondSample, lastSample)) return;

        analyze(samples);
        // The report is built on this task's thread right after the analysis.
        new SessionReportBuilder(this, tag).report();
    }

    private void computeAppRates(UidSnapshot topUid, TrafficSample first, TrafficSample lastSample) {
        long duration = lastSample.timestamp - first.timestamp;
        // Without a dominant uid the app fields keep 0.
        if (topUid != null) {
            this.appRxKb = (int) ((lastSample.uidSnapshots.get(topUid.uid).rxBytes -
                    first.uidSnapshots.get(topUid.uid).rxBytes) / 1000);
            this.appTxKb = (int) ((lastSample.uidSnapshots.get(topUid.uid).txBytes -
                    first.uidSnapshots.get(topUid.uid).txBytes) / 1000);
            this.appRxBitrate = (int) ((lastSample.uidSnapshots.get(topUid.uid).rxBytes -
                    first.uidSnapshots.get(topUid.uid).rxBytes) * 8 / duration);
            this.appTxBitrate = (int) ((lastSample.uidSnapshots.get(topUid.uid).txBytes -
                    first.uidSnapshots.get(topUid.uid).txBytes) * 8 / duration);
        }
    }

    private void computeDeltas(TrafficSample first, TrafficSample last) {
        long duration = last.timestamp - first.timestamp;
        // isValidWindow guarantees more than 2000 ms here. Example: 3000000 bytes received in 6000
        // ms gives rxDeltaKb 3000 and rxBitrate 4000 kbit/s.
        this.rxDeltaKb = (int) ((last.rxBytes - first.rxBytes) / 1000);
        this.txDeltaKb = (int) ((last.txBytes - first.txBytes) / 1000);
        this.rxBitrate = (int) ((last.rxBytes - first.rxBytes) * 8 / duration);
        this.txBitrate = (int) ((last.txBytes - first.txBytes) * 8 / duration);
    }

    boolean hasTopUid() {
        return topUid != null;
    }

    UidSnapshot getTopUid() {
        return topUid;
    }
}
