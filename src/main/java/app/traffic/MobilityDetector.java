/*
 * Looks for stretches of time in a timestamp-to-cell-id series where many distinct cells appear in
 * a short span, scores each stretch with a mobility probability and publishes the result as a tag
 * under key. detect drives a fixed order: buildWindows slides a 30-minute window and records each
 * span holding five distinct cells, mergeIntervals folds overlapping spans into numbered Interval
 * objects, fillIntervals gives each interval its slice of the series, applyFotTest drops intervals
 * with too few distinct cells for their merge count, and applyFodTest computes each probability.
 * Interval derives and caches its values lazily from its timeline, so the timeline must be filled
 * before any count or probability is requested.
 */
package app.traffic;

import app.core.CoreMediator;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MobilityDetector {

    private String key;

    public MobilityDetector(String key) {
        this.key = key;
    }

    /**
     * Distinct cell ids among the map's values; timestamps are ignored.
     */
    private HashSet<Integer> uniqueCellIds(TreeMap<Long, Integer> timestampMap) {
        HashSet<Integer> cellIds = new HashSet<>();

        for (Long timestamp : timestampMap.keySet()) {
            cellIds.add(timestampMap.get(timestamp));
        }
        return cellIds;
    }

    /**
     * Windows arrive in ascending start order and each is compared with the existing intervals in
     * index order; the first overlap case that applies widens or keeps that interval, and a window
     * matching none becomes a new interval. Stored intervals are never merged with each other
     * afterwards. Example: with [10,20] stored, window [15,25] extends it to [10,25], then [12,18]
     * only raises its merge count.
     */
    private TreeMap<Integer, Interval> mergeIntervals(TreeMap<Long, Long> timestampMap) {
        TreeMap<Integer, Interval> intervalMap = new TreeMap<>();

        Interval interval = null;

        for (Long timestamp : timestampMap.keySet()) {
            Long endTimestamp = timestampMap.get(timestamp);

            int index = -1;
            // The cases in order: the window covers the interval on both sides (both ends move),
            // starts strictly inside and ends after it (end moves), starts before and ends inside
            // it (start moves), or lies within it (no change).
            for (Integer intervalIndex : intervalMap.keySet()) {
                interval = intervalMap.get(intervalIndex);

                // Fall 1
                if (timestamp < interval.getStart() && interval.getEnd() < endTimestamp) {
                    index = intervalIndex;
                    interval.setStart(timestamp);
                    interval.setEnd(endTimestamp);
                    break;
                }

                // Fall 2
                if (interval.getStart() < timestamp && interval.getEnd() >= timestamp && interval.getEnd() < endTimestamp) {
                    index = intervalIndex;
                    interval.setEnd(endTimestamp);
                    break;
                }

                // Fall 3
                if (timestamp < interval.getStart() && interval.getStart() <= endTimestamp && endTimestamp < interval.getEnd()) {
                    index = intervalIndex;
                    interval.setStart(timestamp);
                    break;
                }

                // Fall 4
                if (interval.getStart() <= timestamp && endTimestamp <= interval.getEnd()) {
                    index = intervalIndex;
                    break;
                }
            }

            // interval still points at the matched entry because the loop broke right after the
            // match; mergeCount counts the windows absorbed, starting at 1 for the window that
            // created the interval.
            if (index >= 0) {
                if (interval != null) {
                    interval.setMergeCount(interval.getMergeCount() + 1);

                    intervalMap.put(index, interval);
                    Logger.log("RO.Mob.Detector", "Merged Interval: [" + DateFormatter.formatTimestamp(interval.getStart()) + " , " + DateFormatter.formatTimestamp(interval.getEnd()) + " ]");
                }
            } else if (index == -1) {
                // Using the current size as key numbers intervals 0, 1, 2 and so on without gaps,
                // since nothing is removed here.
                intervalMap.put(intervalMap.size(), new Interval(timestamp, endTimestamp, 1));
                Logger.log("RO.Mob.Detector", "Add new Interval: [" + DateFormatter.formatTimestamp(timestamp) + " , " + DateFormatter.formatTimestamp(endTimestamp) + " ]");
            }
        }
        for (Integer intervalIndex : intervalMap.keySet()) {
            Logger.log("RO.Mob.Detector", "==========");
            Logger.log("RO.Mob.Detector", "Result after merging algorithm interval " + intervalIndex + ": [ " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getStart()) + " , " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getEnd()) + " ]");
            Logger.log("RO.Mob.Detector", "==========");
        }
        return intervalMap;
    }

    /**
     * Keeps an interval only when its distinct cell count reaches round(0.5714285714285714 ×
     * (mergeCount − 2) + 6), so more merged windows demand more cells: mergeCount 1 gives
     * round(5.43) = 5, 2 gives 6, 9 gives 10. Needs timelines from fillIntervals, since the cell
     * count is null before that.
     */
    private void applyFotTest(TreeMap<Integer, Interval> intervalMap) {
        if (intervalMap == null) return;
        ArrayList<Integer> onTheBank = new ArrayList<>();

        Logger.log("RO.Mob.Detector", "===================");
        Logger.log("RO.Mob.Detector", "FOT-Test:");

        for (Integer index : intervalMap.keySet()) {
            int mergeCount = intervalMap.get(index).getMergeCount();
            long lowerBound = Math.round(0.5714285714285714 * (mergeCount - 2.0) + 6.0);
            int numberOfUniqueCellIds = intervalMap.get(index).getUniqueCellCount();
            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Number of merged intervals: " + mergeCount + " Number of unique Cell IDs: " + numberOfUniqueCellIds + " Threshold: " + lowerBound);
            if (numberOfUniqueCellIds < lowerBound) {
                Logger.log("RO.Mob.Detector", "Remove this interval.");
                onTheBank.add(index);
            }
        }

        // Removal happens after the scan because removing keys while iterating keySet would break
        // the iteration; removed indexes leave gaps in the numbering.
        for (Integer removedIndex : onTheBank) {
            if (intervalMap.containsKey(removedIndex)) {
                intervalMap.remove(removedIndex);
            }
        }

        Logger.log("RO.Mob.Detector", "===================");
        Logger.log("RO.Mob.Detector", "Results after the FOT-Test:");

        for (Integer intervalIndex : intervalMap.keySet()) {
            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Index: " + intervalIndex + " LowerBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getStart()) + " UpperBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getEnd()) + " NumberOfUniqueCellIDs: " + intervalMap.get(intervalIndex).getUniqueCellCount() + " NumberOfMergedIntervals: " + intervalMap.get(intervalIndex).getMergeCount());
        }

    }

    private void applyFodTest(TreeMap<Integer, Interval> intervalMap) {
        if (intervalMap == null) return;

        Logger.log("RO.Mob.Detector", "===================");
        Logger.log("RO.Mob.Detector", "FOD-Test:");

        // The returned value is discarded; the call computes and caches each probability so the
        // log loop and detect reuse it.
        for (Integer index : intervalMap.keySet()) {
            intervalMap.get(index).getProbability();
        }

        Logger.log("RO.Mob.Detector", "===================");
        Logger.log("RO.Mob.Detector", "Results after the FOD-Test:");

        for (Integer intervalIndex : intervalMap.keySet()) {
            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Index: " + intervalIndex + " LowerBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getStart()) + " UpperBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getEnd()) + " Mobility probability: " + intervalMap.get(intervalIndex).getProbability());
        }
    }

    public void detect(TreeMap<Long, Integer> timestampMap) {
        if (timestampMap == null) return;

        try {
            // 30 * 60 * 1000 is a 30-minute window in milliseconds, and 5 is the number of
            // distinct cells that marks a hit.
            TreeMap<Long, Long> discoveredIntervals = buildWindows(timestampMap, 30 * 60 * 1000, 5);

            TreeMap<Integer, Interval> intervalMap = mergeIntervals(discoveredIntervals);

            fillIntervals(intervalMap, timestampMap);

            applyFotTest(intervalMap); //Map<int key, Interval interval>

            applyFodTest(intervalMap);

            StringBuilder build = new StringBuilder();

            // Each surviving interval becomes start,end,percent followed by "|", the probability
            // scaled to a rounded percentage, so 0.734 becomes 73.
            for (Integer intervalIndex : intervalMap.keySet()) {
                long temp = Math.round(intervalMap.get(intervalIndex).getProbability()*100);
                build.append(DateFormatter.formatDate(intervalMap.get(intervalIndex).getStart()));
                build.append(",");
                build.append(DateFormatter.formatDate(intervalMap.get(intervalIndex).getEnd()));
                build.append(",");
                build.append(String.valueOf(temp));
                build.append("|");
            }

            // No tag is set when no interval survives the tests.
            if (build.length() > 0) {
                StringBuilder temp = new StringBuilder();
                temp.append("mobC{");
                temp.append(build.toString());
                temp.append("}");
                String finalString = temp.toString();
                if (finalString != null)
                    CoreMediator.getInstance().setTag(key, finalString);
            }

        } catch (Exception ex) {
            // Any exception in the pipeline is logged and detect returns without setting a tag.
            CoreMediator.logException(ex);
            Logger.log("RO.Mob.Detector", "EXCEPTION occurs.");
        }
    }

    /**
     * Slides a window over the series in time order. Each step adds the newest entry and drops
     * entries more than maxDuration older than it; only when something was dropped is the cell set
     * rebuilt from the window, otherwise it keeps accumulating. Once the set holds numberOfunique
     * cells, the oldest entries are removed until fewer remain, and the span from the last removed
     * timestamp to the newest one is recorded as a hit keyed by its start.
     */
    private TreeMap<Long, Long> buildWindows(TreeMap<Long, Integer> timestampMap, int maxDuration, int numberOfunique) {
        TreeMap<Long, Long> hitTimestampMap = new TreeMap<>();
        TreeMap<Long, Integer> currentWindowMap = new TreeMap<>();  // currentWindowMap <timestamp, cellid>
        HashSet<Integer> currentCellIDs = new HashSet<Integer>(numberOfunique);
        boolean foundMaxDur;
        for (Long timestamp : timestampMap.keySet()) {
            Logger.log("RO.Mob.Detector", "TimeStamp to add: " + DateFormatter.formatTimestamp(timestamp) + " Cell ID: " + timestampMap.get(timestamp));
            currentWindowMap.put(timestamp, timestampMap.get(timestamp));
            currentCellIDs.add(timestampMap.get(timestamp));

            if (timestamp - currentWindowMap.firstKey() > maxDuration) {
                foundMaxDur = true;
            } else {
                foundMaxDur = false;
            }

            // The newest entry always survives this loop, since its own gap is zero.
            while (timestamp - currentWindowMap.firstKey() > maxDuration) {
                Long timestampToRemove = currentWindowMap.firstKey();
                Logger.log("RO.Mob.Detector", "TimeStamp to remove: " + DateFormatter.formatTimestamp(timestampToRemove));
                currentWindowMap.remove(timestampToRemove);
            }

            if (foundMaxDur) {
                currentCellIDs = uniqueCellIds(currentWindowMap);
                Logger.log("RO.Mob.Detector", "The max. duration was reached!");
            }

            if (currentCellIDs.size() >= numberOfunique) {
                Logger.log("RO.Mob.Detector", ".");
                Logger.log("RO.Mob.Detector", "There are " + numberOfunique + " unique cells in the hashset!");
                Long lowerBound;
                // Each removal lowers the distinct count by at most one, so the loop stops with
                // exactly numberOfunique − 1 cells left and the window is never empty for lastKey.
                // Example with cells A to E at minutes 0 to 4: at minute 4 five cells are present,
                // removing minute 0 leaves four, and the hit is [0, 4].
                do {
                    lowerBound = currentWindowMap.firstKey();
                    currentWindowMap.remove(lowerBound);
                    currentCellIDs = uniqueCellIds(currentWindowMap);
                } while (currentCellIDs.size() >= numberOfunique);
                // A later hit with the same start replaces this one, since the map is keyed by
                // start.
                hitTimestampMap.put(lowerBound, currentWindowMap.lastKey());
                Logger.log("RO.Mob.Detector", "==========");
                Logger.log("RO.Mob.Detector", "Result after iterative algorithm interval: [ " + DateFormatter.formatTimestamp(lowerBound) + " , " + DateFormatter.formatTimestamp(currentWindowMap.lastKey()) + " ]");
                Logger.log("RO.Mob.Detector", "==========");
            }
        }

        return hitTimestampMap;
    }

    /**
     * Each timeline is the series from the interval's start up to but excluding its end, as subMap
     * is half-open, plus the end entry added separately; every end is a timestamp taken from the
     * series, so the lookup finds its cell.
     */
    private void fillIntervals(TreeMap<Integer, Interval> intervalMap, TreeMap<Long, Integer> timestampMap) {
        for (Integer intervalIndex : intervalMap.keySet()) {
            Interval intervalLB = intervalMap.get(intervalIndex);
            Long last = intervalLB.getEnd();

            intervalLB.initTimeline(timestampMap.subMap(intervalLB.getStart(), last), timestampMap.get(last));

            Logger.log("RO.Mob.Detector", "MAP:");
            for (Long timestamp : intervalLB.getTimeline().keySet()) {
                Logger.log("RO.Mob.Detector", "Timestamp: " + DateFormatter.formatTimestamp(timestamp) + " Cell ID: " + intervalLB.getTimeline().get(timestamp));
            }

            intervalMap.put(intervalIndex, intervalLB);
            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Index: " + intervalIndex + " LowerBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getStart()) + " UpperBound: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getEnd()) + " NumberOfUniqueCellIDs: " + intervalMap.get(intervalIndex).getUniqueCellCount() + " NumberOfMergedIntervals: " + intervalMap.get(intervalIndex).getMergeCount());
            Logger.log("RO.Mob.Detector", "FirstSeenCells:");
            // These getters build and cache the first- and last-seen maps now that the timeline
            // exists.
            for (Integer key : intervalMap.get(intervalIndex).getFirstSeenCells().keySet()) {
                Logger.log("RO.Mob.Detector", "Cell ID: " + key + " Timestamp: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getFirstSeenCells().get(key)));
            }
            Logger.log("RO.Mob.Detector", "LastSeenCells:");
            for (Integer key : intervalMap.get(intervalIndex).getLastSeenCells().keySet()) {
                Logger.log("RO.Mob.Detector", "Cell ID: " + key + " Timestamp: " + DateFormatter.formatTimestamp(intervalMap.get(intervalIndex).getLastSeenCells().get(key)));
            }
        }
    }

    /**
     * Holds one merged interval and values derived from its timeline, each computed on first
     * request and then cached; no cache is reset when start or end change, so the bounds must be
     * settled before initTimeline.
     */
    private class Interval {
        private long start;
        private long end;
        private int mergeCount;
        private TreeMap<Long, Integer> timeline = null;
        private Integer cachedCellCount = null;
        private HashMap<Integer, Long> firstSeenCells = null;
        private HashMap<Integer, Long> lastSeenCells = null;
        private Double firstProbability = null;
        private Double lastProbability = null;
        private ArrayList<Long> firstDurations = null;
        private ArrayList<Long> lastDurations = null;
        private Double probability = null;

        public Interval(long start, long end, int mergeCount) {
            this.start = start;
            this.end = end;
            this.mergeCount = mergeCount;
        }

        /**
         * Compares the sums of the first-seen and last-seen durations filled in by
         * medianSeenDuration as 1 − |S1 − S2| / (S1 / 2). For S1 = 1000 and S2 = 800 this is 1 −
         * 200 / 500 = 0.6; for S2 = 2000 it is −1, so the value can go below zero. With S1 = 0 it
         * returns 0.
         */
        private double durationProbability() {
            long durationsSumFirstCell = 0;
            long durationsSumLastCell = 0;

            if (firstDurations != null)
                for (Long v : firstDurations) {
                    durationsSumFirstCell += v;
                }

            if (lastDurations != null)
                for (Long v : lastDurations) {
                    durationsSumLastCell += v;
                }

            double tp3 = 0.0;
            double div = durationsSumFirstCell / 2.0;
            if (div > 0)
                tp3 = 1 - (Math.abs(durationsSumFirstCell - durationsSumLastCell) / div);

            Logger.log("RO.Mob.Detector", "Sum First: " + durationsSumFirstCell + " Sum Last: " + durationsSumLastCell + " Result: " + tp3);
            return tp3;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public long getLength() {
            return end - start;
        }

        public int getMergeCount() {
            return mergeCount;
        }

        public TreeMap<Long, Integer> getTimeline() {
            return timeline;
        }

        /**
         * The timeline is iterated in ascending time and only the first occurrence is stored,
         * giving each cell its earliest timestamp; null until initTimeline has run.
         */
        public HashMap<Integer, Long> getFirstSeenCells() {
            if (firstSeenCells == null && timeline != null) {
                firstSeenCells = new HashMap<>();

                for (Long timestamp : timeline.keySet()) {
                    if (!firstSeenCells.containsKey(timeline.get(timestamp))) {
                        firstSeenCells.put(timeline.get(timestamp), timestamp);
                    }
                }
            }
            return firstSeenCells;
        }

        public HashMap<Integer, Long> getLastSeenCells() {
            if (lastSeenCells == null && timeline != null) {
                lastSeenCells = new HashMap<>();

                // Later puts overwrite earlier ones, so each cell keeps its latest timestamp.
                for (Long timestamp : timeline.keySet()) {
                    lastSeenCells.put(timeline.get(timestamp), timestamp);
                }
            }
            return lastSeenCells;
        }

        /**
         * Number of distinct cells in the timeline; stays null while there is no timeline.
         */
        public Integer getUniqueCellCount() {
            if (cachedCellCount == null && getLastSeenCells() != null) {
                cachedCellCount = lastSeenCells.size();
            }
            return cachedCellCount;
        }

        /**
         * Averages three scores: the membership of the median first-seen duration, that of the
         * median last-seen duration, and the duration balance; the medians run first because they
         * fill the lists durationProbability sums. Computed once and then cached.
         */
        public double getProbability() {
            if (probability == null) {
                if (firstProbability == null || firstDurations == null) {
                    firstProbability = medianSeenDuration(getFirstSeenCells(), 1);
                }
                if (lastProbability == null || lastDurations == null) {
                    lastProbability = medianSeenDuration(getLastSeenCells(), 2);
                }

                double ap1 = membershipValue(firstProbability);
                double ap2 = membershipValue(lastProbability);
                double tp3 = durationProbability();
                this.probability = (ap1 + ap2 + tp3) / 3.0;

                Logger.log("RO.Mob.Detector", "p1 = " + ap1 + " p2 = " + ap2 + " p3 = " + tp3 + " p = " + probability);
            }
            return probability;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public void setMergeCount(int mergeCount) {
            this.mergeCount = mergeCount;
        }

        /**
         * Copies the entries because the given map is a subMap view of the caller's series, then
         * adds the end entry; only the first call takes effect.
         */
        public boolean initTimeline(SortedMap<Long, Integer> timeline, Integer lastCellID) {
            if (timeline == null) return false;
            if (this.timeline == null) {
                this.timeline = new TreeMap<>();
                for (Long timestamp : timeline.keySet()) {
                    this.timeline.put(timestamp, timeline.get(timestamp));
                }
                this.timeline.put(end, lastCellID);
                return true;
            } else {
                return false;
            }
        }
        //Hashmap<CellID, Timestamp>

        public Double medianSeenDuration(HashMap<Integer, Long> cellDurationHashMap, int type) {
            // Turns each timestamp into its distance from the latest one, so the latest cell gets
            // 0. Type 1 or 2 stores that list as firstDurations or lastDurations, and the same
            // list is sorted afterwards. An even count averages the middle pair: durations 0, 5,
            // 9, 20 give (5 + 9) / 2 = 7.0.
            if (cellDurationHashMap == null) return null;

            List<Long> list = new ArrayList<>(cellDurationHashMap.size());

            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Put the timestamps to the list:");
            for (Integer cellID : cellDurationHashMap.keySet()) {
                Long seenTimestamp = cellDurationHashMap.get(cellID);
                list.add(seenTimestamp);
                Logger.log("RO.Mob.Detector", "Cell ID: " + cellID + " SeenTimestamp: " + seenTimestamp);
            }

            Long maxTimestamp = Collections.max(list);
            Logger.log("RO.Mob.Detector", "MAX: " + maxTimestamp);

            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Calculate SeenDuration:");

            List<Long> listDurations = new ArrayList<>(cellDurationHashMap.size());

            for (Long seenTimestamp : list) {
                listDurations.add(maxTimestamp - seenTimestamp);
                Logger.log("RO.Mob.Detector", "SeenTimestamp: " + seenTimestamp + " SeenDuration: " + (maxTimestamp - seenTimestamp));
            }

            if (type == 1) {
                firstDurations = (ArrayList<Long>) listDurations;
            }

            if (type == 2) {
                lastDurations = (ArrayList<Long>) listDurations;
            }

            Collections.sort(listDurations);
            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "After Sort:");
            for (Long t : listDurations) {
                Logger.log("RO.Mob.Detector", "SeenDuration: " + t);
            }

            Logger.log("RO.Mob.Detector", ".");
            Logger.log("RO.Mob.Detector", "Calculate the median:");
            int size = listDurations.size();
            int mid = size / 2;
            Logger.log("RO.Mob.Detector", "Middle index: " + mid);
            Double median;
            if (size % 2 == 1) {
                median = (double) listDurations.get(mid);
                Logger.log("RO.Mob.Detector", "MEDIAN: " + median);
                return median;
            } else {
                median = (listDurations.get(mid - 1) + listDurations.get(mid)) / 2.0;
                Logger.log("RO.Mob.Detector", "MEDIAN: " + median);
                return median;
            }
        }

        /**
         * Trapezoid over the interval length L: 0 up to 10% of L, rising linearly to 1 at 25%, 1
         * up to 75%, falling to 0 at 90% and 0 beyond. For L = 1000, a median of 175 gives (175 −
         * 100) / 150 = 0.5 and 825 gives 1 − 75 / 150 = 0.5.
         */
        private double membershipValue(double median) {
            //assumption: trapezoidal function
            double T1 = 10/100.0 * getLength();
            double T2 = 25/100.0 * getLength();
            double T3 = 75/100.0 * getLength();
            double T4 = 90/100.0 * getLength();
            double result = 0.0;

            if (T1 < median && median <= T2) {
                result = 0 + (1/(T2 - T1)) * (median - T1);
            }
            if (T2 < median && median <= T3) {
                result = 1.0;
            }
            if (T3 <= median && median < T4) {
                result = 1 - (1/(T4 - T3)) * (median - T3);
            }

            Logger.log("RO.Mob.Detector", "T1 = " + T1 + " T2 = " + T2 + " T3 = " + T3 + " T4 = " + T4 + " Median = " + median + " Result = " + result);
            return result;
        }
    }
}
