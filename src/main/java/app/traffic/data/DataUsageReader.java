/*
 * Reads traffic buckets from Android's NetworkStats through the platform NetworkStatsProvider and
 * turns them into UsageBucket objects. Four private helpers issue detail or summary queries, two
 * with a caller's subscriber id and two with fixed arguments. The public getters close the
 * returned stats with try-with-resources and convert them with toBuckets, sumBuckets or
 * mergeBuckets. A static flag set by the first SecurityException makes every later query return
 * null, which the getters turn into empty results. UsageBucket holds one bucket's bytes, uid, time
 * span, roaming and state and writes itself as JSON; DisplayBucket adds a screen flag.
 */
package app.traffic.data;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.os.Build;

import json.JsonConvertible;
import json.JsonObject;
import app.platform.services.DeviceInfo;
import app.system.api.NetworkStatsProvider;
import com.tm.netperform.Logger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads bucketed usage data from Android's network statistics.
 */

public class DataUsageReader {

    /**
     * Static, so once set it applies to every instance for the life of the process; nothing in
     * this class resets it.
     */
    private static boolean unsupported;

    /**
     * Returns null when the flag is set or the call throws. Exceptions other than
     * SecurityException are only logged, so the flag stays clear and the next call tries again.
     */
    private static NetworkStats queryPackageStats(long startTime, long endTime, String subscriberId) {
        if (unsupported) {
            return null;
        }

        final NetworkStatsProvider statsManager = DeviceInfo.getNetworkStatsProvider();

        try {
            return statsManager.queryDetails(0, subscriberId, startTime, endTime);
        } catch (SecurityException ex) {
            unsupported = true;
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
        }

        return null;
    }

    private static NetworkStats queryDeviceStats(long startTime, long endTime) {
        if (unsupported) {
            return null;
        }

        final NetworkStatsProvider statsManager = DeviceInfo.getNetworkStatsProvider();

        try {
            // Same pattern as queryPackageStats, with fixed arguments instead of a subscriber id.
            return statsManager.queryDetails(1, "", startTime, endTime);
        } catch (SecurityException ex) {
            unsupported = true;
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
        }

        return null;
    }

    /**
     * Unlike the detail queries, failures other than SecurityException are also passed to
     * NetPerformContext.onException.
     */
    private static NetworkStats querySummaryStats(long startTime, long endTime) {
        if (unsupported) {
            return null;
        }

        final NetworkStatsProvider statsManager = DeviceInfo.getNetworkStatsProvider();

        try {
            return statsManager.querySummary(1, "", startTime, endTime);
        } catch (SecurityException ex) {
            unsupported = true;
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
            NetPerformContext.onException(ex);
        }

        return null;
    }

    /**
     * Sums rx and tx over all summary buckets of the interval.
     */
    public UsageBucket getTotalUsage(long startTime, long endTime) {
        UsageBucket usage = new UsageBucket();

        // try-with-resources accepts a null resource and skips closing it; the result is then the
        // zeroed bucket created above, with uid and times at -1.
        try (NetworkStats stats = querySummaryStats(startTime, endTime)) {
            if (stats != null) {
                usage = sumBuckets(stats);
            }
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
        }

        return usage;
    }

    /**
     * Detail buckets for the given interval.
     */
    public List<UsageBucket> getDeviceBuckets(long startTime, long endTime) {
        // No catch here: a null result becomes an empty list through toBuckets, but an exception
        // while reading or closing the stats reaches the caller, unlike in the summary getters.
        try (NetworkStats stats = queryDeviceStats(startTime, endTime)) {
            return toBuckets(stats);
        }
    }

    /**
     * Merged package summary buckets for the given interval.
     */
    public List<UsageBucket> getAggregatedPackageUsage(long from, long to, String uid) {
        return mergeBuckets(getPackageSummaryBuckets(from, to, uid));
    }

    public List<UsageBucket> getSummaryBuckets(long startTime, long endTime) {
        List<UsageBucket> result = new ArrayList<>();

        // result is replaced only after toBuckets finishes, so a failure while reading leaves the
        // empty list.
        try (NetworkStats stats = querySummaryStats(startTime, endTime)) {
            if (stats != null) {
                result = toBuckets(stats);
            }
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
        }

        return result;
    }

    public List<UsageBucket> getPackageSummaryBuckets(long startTime, long endTime,
            String subscriberId) {
        List<UsageBucket> result = new ArrayList<>();

        try (NetworkStats stats = querySummaryPackageStats(startTime, endTime, subscriberId)) {
            if (stats != null) {
                result = toBuckets(stats);
            }
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
        }

        return result;
    }

    /**
     * Subscriber-specific summary query; failures other than SecurityException are also reported
     * to NetPerformContext.
     */
    private static NetworkStats querySummaryPackageStats(long startTime, long endTime,
            String subscriberId) {
        if (unsupported) {
            return null;
        }

        final NetworkStatsProvider statsManager = DeviceInfo.getNetworkStatsProvider();

        try {
            return statsManager.querySummary(0, subscriberId, startTime, endTime);
        } catch (SecurityException ex) {
            unsupported = true;
        } catch (Exception ex) {
            Logger.error("DataUsageAndroid", ex);
            NetPerformContext.onException(ex);
        }

        return null;
    }

    public List<UsageBucket> getAggregatedSummary(long from, long to) {
        return mergeBuckets(getSummaryBuckets(from, to));
    }

    /**
     * Sums rx and tx bytes of all buckets into one UsageBucket.
     *
     * @param usageBuckets the stats from Android
     * @return the summed bucket
     */
    private static UsageBucket sumBuckets(NetworkStats usageBuckets) {
        // A single Bucket is refilled by each getNextBucket call, so its bytes are added before
        // the next fetch.
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        long rxBytesTotal = 0L, txBytesTotal = 0L;

        while (usageBuckets.hasNextBucket()) {
            usageBuckets.getNextBucket(bucket);
            rxBytesTotal += bucket.getRxBytes();
            txBytesTotal += bucket.getTxBytes();
        }

        UsageBucket usageBucket = new UsageBucket();
        usageBucket.rxBytes = rxBytesTotal;
        usageBucket.txBytes = txBytesTotal;

        return usageBucket;
    }

    /**
     * Convert stats into a list of buckets
     *
     * @param usageBuckets stats
     * @return list of buckets
     */
    private static List<UsageBucket> toBuckets(NetworkStats usageBuckets) {
        // An empty list on null; the recorder adds its hourly buckets to it.
        if (usageBuckets == null) {
            return new ArrayList<>();
        }

        // 64 is only an initial capacity; the list grows as needed.
        final List<UsageBucket> result = new ArrayList<>(64);
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();

        while (usageBuckets.hasNextBucket()) {
            usageBuckets.getNextBucket(bucket);
            // A new UsageBucket is built per entry because the NetworkStats.Bucket object is
            // reused.
            result.add(UsageBucket.fromBucket(bucket));
        }

        return result;
    }

    /**
     * Process all samples within the time interval
     */
    public List<UsageBucket> getPackageBuckets(long from, long to, String subscriberId) {
        try (NetworkStats stats = queryPackageStats(from, to, subscriberId)) {
            return toBuckets(stats);
        }
    }

    /**
     * Each non-empty group from AppDataWriter.groupByUid becomes one bucket with the first
     * member's uid, start and end time, summed bytes, and roaming and state set to -1. Example:
     * members with rx 100 and 50 and tx 20 and 5 give rx 150 and tx 25. Later members' time spans
     * are not merged in.
     */
    static List<UsageBucket> mergeBuckets(List<UsageBucket> useBuckets) {
        List<UsageBucket> mergedBuckets = new ArrayList<>();
        Map<?, List<UsageBucket>> groupedBuckets = AppDataWriter.groupByUid(useBuckets);

        // Output order follows the iteration order of the grouped map.
        for (List<UsageBucket> networkBuckets : groupedBuckets.values()) {
            if (!networkBuckets.isEmpty()) {

                int mUid = networkBuckets.get(0).getUid();
                long startTime = networkBuckets.get(0).getStartTime();
                long endTime = networkBuckets.get(0).getEndTime();
                long rxBytes = 0L;
                long txBytes = 0L;

                for (UsageBucket bucket : networkBuckets) {
                    rxBytes = rxBytes + bucket.getRxBytes();
                    txBytes = txBytes + bucket.getTxBytes();
                }

                mergedBuckets.add(new UsageBucket(mUid, startTime, endTime, rxBytes, txBytes, -1, -1));
            }
        }
        return mergedBuckets;
    }

    /**
     * Defaults mark unset values: uid, start and end are -1, roaming and state 0.
     */
    public static class UsageBucket implements JsonConvertible {
        private long rxBytes = 0L;
        private long txBytes = 0L;
        private int uid = -1;
        private long startTime = -1;
        private long endTime = -1;
        private int roaming = 0;
        private int state = 0;

        /**
         * Private, so outside code gets an empty instance only through createEmpty.
         */
        private UsageBucket() {
        }

        public UsageBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.uid = uid;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public UsageBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes, int roaming, int state) {
            this(uid, startTime, endTime, rxBytes, txBytes);
            this.roaming = roaming;
            this.state = state;
        }

        public static UsageBucket createEmpty() {
            return new UsageBucket();
        }

        public long getEndTime() {
            return this.endTime;
        }

        public int getUid() {
            return this.uid;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public long getRxBytes() {
            return this.rxBytes;
        }

        public long getTxBytes() {
            return this.txBytes;
        }

        @SuppressLint("WrongConstant")
        public static UsageBucket fromBucket(NetworkStats.Bucket bucket) {
            UsageBucket usageBucket = new UsageBucket();
            usageBucket.rxBytes = bucket.getRxBytes();
            usageBucket.txBytes = bucket.getTxBytes();
            usageBucket.uid = bucket.getUid();
            usageBucket.startTime = bucket.getStartTimeStamp();
            usageBucket.endTime = bucket.getEndTimeStamp();
            // Roaming and state are read only on Android N and later; on earlier versions they
            // stay 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                usageBucket.roaming = bucket.getRoaming();
                usageBucket.state = bucket.getState();
            }
            return usageBucket;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because classes are compared with getClass, a DisplayBucket never equals a plain
            // UsageBucket; displayOn is not compared.
            if (o == null || getClass() != o.getClass()) return false;
            UsageBucket that = (UsageBucket) o;
            return rxBytes == that.rxBytes
                    && txBytes == that.txBytes
                    && uid == that.uid
                    && startTime == that.startTime
                    && endTime == that.endTime
                    && roaming == that.roaming
                    && state == that.state;
        }

        public int getRoaming() {
            return roaming;
        }

        public int getState() {
            return state;
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares, keeping the two consistent.
            return Objects.hash(rxBytes, txBytes, uid, startTime, endTime, roaming, state);
        }

        @Override
        public void writeJson(JsonObject json) {
            // Fields are nested under a "bucket" key; uid is not written.
            JsonObject bucketJson = new JsonObject();

            bucketJson.putLong("rx", rxBytes);
            bucketJson.putLong("tx", txBytes);
            bucketJson.putTimestamp("startTs", startTime);
            bucketJson.putTimestamp("endTs", endTime);
            bucketJson.putLong("roaming", roaming);
            bucketJson.putLong("state", state);
            json.putObject("bucket", bucketJson);
        }
    }

    /**
     * Written with a displayOn flag in place of roaming and state, which stay 0 from the
     * five-argument constructor.
     */
    public static class DisplayBucket extends UsageBucket {
        private final boolean displayOn;

        public DisplayBucket(int uid, long startTime, long endTime, long rxBytes, long txBytes, boolean displayOn) {
            super(uid, startTime, endTime, rxBytes, txBytes);
            this.displayOn = displayOn;
        }

        @Override
        public void writeJson(JsonObject json) {
            JsonObject bucketJson = new JsonObject();

            // The parent's private fields can be read directly because both classes are nested in
            // the same top-level class.
            bucketJson.putLong("rx", super.rxBytes);
            bucketJson.putLong("tx", super.txBytes);
            bucketJson.putTimestamp("startTs", super.startTime);
            bucketJson.putTimestamp("endTs", super.endTime);
            bucketJson.putBoolean("displayOn", displayOn);
            json.putObject("bucket", bucketJson);
        }
    }
}
