package com.ixvoza.netperform.speedtest.history;

import speedtest.history.HistoryStore;
import speedtest.history.SpeedTestResult;

import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility for storing and retrieving speed test results, which were created during the speed test process.
 */
public abstract class SpeedTestHistory {
    /**
     * Remove all speed test entries.
     */
    public static void clearSpeedTests() {
        // Every read and write here is gated on data collection. When it is inactive, writes are
        // dropped without notice.
        if (!NetPerformContext.isDataCollectionActive())
            return;

        HistoryStore.clearHistory();
    }

    /**
     * Delete a collection of speed test entries from history.
     *
     * @param entries The entries to be deleted.
     */
    public static void deleteSpeedTestEntries(List<SpeedTestEntry> entries) {
        if (!NetPerformContext.isDataCollectionActive())
            return;

        // A null or empty list is a no-op and the store is not called.
        if (entries == null || entries.isEmpty())
            return;

        List<SpeedTestResult> results = new ArrayList<>(entries.size());

        for (SpeedTestEntry entry : entries)
            results.add(entry.getData());

        // removes the given results from the store
        HistoryStore.removeResults(results);
    }

    /**
     * Delete a speed test entry from history.
     *
     * @param result The entry to be deleted.
     */
    public static void deleteSpeedTestEntry(SpeedTestEntry result) {
        if (!NetPerformContext.isDataCollectionActive())
            return;

        // removes the given result from the store
        if (result != null)
            HistoryStore.removeResults(java.util.Collections.singletonList(result.getData()));
    }

    /**
     * Get a speed test entry by its timestamp.
     *
     * @param timestamp Timestamp in ms since epoch.
     *
     * @return Speed test entry or {@code null} if not found.
     */
    public static SpeedTestEntry getEntryByTimestamp(long timestamp) {
        // Null when data collection is inactive. The lookup then returns null, just as for an
        // entry that is not found.
        List<SpeedTestEntry> speedTests = getSpeedTests();

        if (speedTests == null)
            return null;

        // Linear scan that needs an exact millisecond match. The first match wins, so later
        // entries with the same time are never returned.
        for (SpeedTestEntry entry : speedTests) {
            if (entry.getTime() == timestamp)
                return entry;
        }
        return null;
    }

    /**
     * Get a list of all available speed test entries.
     *
     * @return List of entries.
     */
    public static List<SpeedTestEntry> getSpeedTests() {
        // Returns null rather than an empty list when inactive, so callers must check for null.
        if (!NetPerformContext.isDataCollectionActive())
            return null;

        // If the store returned null, reading results.length below would throw a
        // NullPointerException.
        SpeedTestResult[] results = HistoryStore.getResults(0);
        List<SpeedTestEntry> entries = new ArrayList<>(results.length);

        for (SpeedTestResult result : results)
            entries.add(new SpeedTestEntry(result));

        return entries;
    }

    /**
     * Add a new speed test entry to history.
     *
     * @param result The entry to be saved.
     */
    public static void saveSpeedTest(SpeedTestEntry result) {
        if (!NetPerformContext.isDataCollectionActive())
            return;

        if (result != null)
            HistoryStore.addResult(result.getData());
    }
}
