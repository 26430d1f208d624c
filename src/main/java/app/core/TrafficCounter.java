/*
 * Returns received or sent byte counts per uid, with -1 when the uid is unknown, taking them from
 * one of three sources chosen by API level. On API 18 it reads tcp_rcv and tcp_snd under
 * /proc/uid_stat through FileChannels that are kept open, and rereads them only when the passed
 * time changes. Below API 24, when the connectivity check isEnabled(false) fails, it asks
 * TrafficStats directly. Otherwise it sums today's mobile and Wi-Fi NetworkStats buckets into
 * per-uid maps, refreshed at most every two seconds. All of this state is static and shared by
 * every caller; the lock covers only the NetworkStats refresh.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.NetworkStatsProvider;

import com.tm.netperform.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per uid traffic counters, read from {@link TrafficStats}, {@link NetworkStats} or /proc/uid_stat.
 */
public class TrafficCounter {
    /**
     * Open channels per uid for the API 18 path, created by openChannels and closed by
     * closeChannels.
     */
    private static SparseArray<FileChannel> rxChannels;
    private static SparseArray<FileChannel> txChannels;

    /**
     * Latest byte totals per uid, filled by either the file path or the NetworkStats path;
     * volatile so that readers see a newly assigned map.
     */
    private static volatile SparseArray<Long> rxBytesByUid;
    private static volatile SparseArray<Long> txBytesByUid;
    private static long lastRefresh;

    private static final Lock refreshLock = new ReentrantLock();

    /**
     * The time passed to the last file read; a call with the same time reuses the map instead of
     * rereading every file.
     */
    private static long rxCacheTime;
    private static long txCacheTime;

    public static Long getUidRxBytes(int uid) {
        final long now = Clock.now();
        return getUidRxBytesAt(uid, now);
    }

    public static Long getUidTxBytes(int uid) {
        final long now = Clock.now();
        return getUidTxBytesAt(uid, now);
    }

    private static Long getCachedRxBytes(int uid, final long now) {
        refreshIfStale(now);
        // If the refresh was skipped, because another thread held the lock or two seconds had not
        // passed, the previous map answers.
        return rxBytesByUid != null ? rxBytesByUid.get(uid, -1L) : -1L;
    }

    private static Long getCachedTxBytes(int uid, final long now) {
        refreshIfStale(now);
        return txBytesByUid != null ? txBytesByUid.get(uid, -1L) : -1L;
    }

    private static Long readRxPreLollipop(int uid, final long now) {
        // Passing one time value for a loop over many uids makes only the first call read the
        // files.
        if (rxCacheTime != now) {
            rxBytesByUid = readRxFiles();
            rxCacheTime = now;
        } else {
            if (rxBytesByUid == null) {
                rxCacheTime = now;
            }
        }
        return rxBytesByUid != null ? rxBytesByUid.get(uid, -1L) : -1L;
    }

    private static Long readTxPreLollipop(int uid, final long now) {
        if (txCacheTime != now) {
            txBytesByUid = readTxFiles();
            txCacheTime = now;
        } else {
            if (txBytesByUid == null) {
                txCacheTime = now;
            }
        }
        return txBytesByUid != null ? txBytesByUid.get(uid, -1L) : -1L;
    }

    public static Long getUidRxBytesAt(int uid, final long now) {
        return getUidBytes(uid, now, true);

    }

    public static Long getUidTxBytesAt(int uid, final long now) {
        return getUidBytes(uid, now, false);
    }

    /**
     * forceUpload set to true selects received bytes and false selects sent bytes.
     */
    private static Long getUidBytes(int uid, final long now, boolean forceUpload) {
        Long bytes;

        if (Build.VERSION.SDK_INT == 18) {
            bytes = forceUpload ? readRxPreLollipop(uid, now) : readTxPreLollipop(uid, now);
        } else {
            // Below API 24, TrafficStats answers only when the connectivity check fails; every
            // other case uses the cached NetworkStats totals.
            if (Build.VERSION.SDK_INT < 24 && !CoreMediator.getConnectivity().isEnabled(false)) {
                bytes = forceUpload ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
            } else {
                bytes = forceUpload ? getCachedRxBytes(uid, now) : getCachedTxBytes(uid, now);
            }
        }

        return bytes;
    }

    static void closeChannels() {
        // The field is cleared before closing, so the list being closed is no longer reachable
        // through rxChannels.
        final SparseArray<FileChannel> fcs = rxChannels;
        rxChannels = null;

        if (fcs != null) {
            for (int x = 0; x < fcs.size(); x++) {
                // Each close has its own try, so one failure does not leave the remaining channels
                // open.
                try {
                    FileChannel fc = fcs.valueAt(x);
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception e) {
                    CoreMediator.logException(e);
                }
            }
        }

        final SparseArray<FileChannel> fcs2 = txChannels;
        txChannels = null;
        if (fcs2 != null) {
            for (int x = 0; x < fcs2.size(); x++) {
                FileChannel fc = fcs2.valueAt(x);
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (Exception e) {
                        CoreMediator.logException(e);
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void refreshNetworkStats() {
        // Sums today's mobile and Wi-Fi buckets per uid into the same maps. Without API 23 or
        // usage access, the maps keep their old content.
        if (DeviceInfo.getSdkVersion() >= 23) {
            // The query covers the calendar day around now, so the totals count today's traffic
            // rather than traffic since boot.
            long now = Clock.now();
            long endTime = DateFormatter.endOfDay(now);
            long startTime = DateFormatter.startOfDay(now);

            try {
                NetworkStatsProvider networkStatsProvider = DeviceInfo.getNetworkStatsProvider();

                //Mobile data
                SparseArray<Long> rx = new SparseArray<>();
                // The maps are replaced only after both queries, so a failed query leaves the old
                // content.
                SparseArray<Long> tx = new SparseArray<>();
                NetworkStats networkStatsSummary = null;
                // The mobile query runs only while mobile data is available; otherwise the new
                // maps hold Wi-Fi traffic alone.
                if (CoreMediator.getConnectivity().isMobileAvailable()) {
                    String subscriberId = DeviceInfo.getTelephonyProvider().getSubscriberId();
                    networkStatsSummary = networkStatsProvider.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
                }
                if (networkStatsSummary != null) {
                    accumulateBuckets(networkStatsSummary, rx, tx);
                    networkStatsSummary.close();
                }

                //Wi-Fi data
                networkStatsSummary = networkStatsProvider.querySummary(ConnectivityManager.TYPE_WIFI, "", startTime, endTime);
                if (networkStatsSummary != null) {
                    accumulateBuckets(networkStatsSummary, rx, tx);
                    networkStatsSummary.close();
                }
                // A uid's value is its mobile plus Wi-Fi bytes for today.
                rxBytesByUid = rx;
                txBytesByUid = tx;
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }
    }

    /***
     * @return bytes received per uid, read from the files in /proc/uid_stat.
     */
    private static SparseArray<Long> readRxFiles() {
        // One 20-byte buffer is reused for every file, so only the first 20 bytes of a file are
        // read.
        final ByteBuffer bbuf = ByteBuffer.allocateDirect(20);
        final SparseArray<Long> data = new SparseArray<>();
        final SparseArray<FileChannel> fcs;
        // Channels are opened lazily; openChannels replaces both the received and sent maps.
        if (rxChannels == null || rxChannels.size() == 0) {
            openChannels();
        }

        fcs = rxChannels;

        if (fcs != null) {
            for (int i = 0; i < fcs.size(); i++) {
                FileChannel channel;
                try {
                    channel = fcs.valueAt(i);
                    if (channel != null && channel.isOpen()) {
                        // Each channel stays open between reads, so the position is reset to
                        // reread the current value from the start.
                        channel.position(0);
                        int read = channel.read(bbuf);
                        // The last byte read is dropped before the text is parsed as a number.
                        final long length = Long.parseLong(new String(bbuf.array(), 0, read - 1));
                        // The buffer is cleared so the next channel is read from its start.
                        bbuf.clear();
                        data.put(fcs.keyAt(i), length);
                    }
                } catch (IOException e) {
                    CoreMediator.logException(e);
                }
            }
        }
        return data;
    }

    /***
     * @return bytes sent per uid, read from the files in /proc/uid_stat.
     */
    private static SparseArray<Long> readTxFiles() {
        final ByteBuffer bbuf = ByteBuffer.allocateDirect(20);
        final SparseArray<Long> data = new SparseArray<>();
        final SparseArray<FileChannel> fcs;

        // This also reopens the received channels, because openChannels rebuilds both maps.
        if (txChannels == null || txChannels.size() == 0) {
            openChannels();
        }

        fcs = txChannels;

        if (fcs != null) {
            for (int i = 0; i < fcs.size(); i++) {
                FileChannel channel;
                try {
                    channel = fcs.valueAt(i);
                    if (channel != null && channel.isOpen()) {
                        channel.position(0);
                        int read = channel.read(bbuf);
                        final long length = Long.parseLong(new String(bbuf.array(), 0, read - 1));
                        bbuf.clear();
                        data.put(fcs.keyAt(i), length);
                    }
                } catch (IOException e) {
                    CoreMediator.logException(e);
                }
            }
        }
        return data;
    }

    private static void refreshIfStale(long now) {
        // tryLock lets a concurrent caller go on with the existing maps instead of waiting for the
        // query.
        if (refreshLock.tryLock()) {
            try {
                // refresh at most every 2 seconds
                if (Math.abs(now - lastRefresh) > 2000) {
                    // The time is stored before the refresh, so a failed refresh also waits two
                    // seconds. With lastRefresh 10000, a call at 11500 skips and one at 12001
                    // refreshes; abs also triggers a refresh when the clock moves back by more
                    // than two seconds.
                    lastRefresh = now;
                    refreshNetworkStats();
                }
            } finally {
                refreshLock.unlock();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void accumulateBuckets(NetworkStats summaryData, SparseArray<Long> rx, SparseArray<Long> tx) {
        // One Bucket object is reused and refilled for each step.
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (summaryData != null && summaryData.hasNextBucket()) {
            final boolean hasNext = summaryData.getNextBucket(bucket);

            // Negative uids are stored under their absolute value, so -4 is counted under 4.
            final int uid = Math.abs(bucket.getUid());

            if (hasNext) {
                addBytes(rx, uid, bucket.getRxBytes());
                addBytes(tx, uid, bucket.getTxBytes());
            }
        }
    }

    /**
     * The first bucket for a uid adds an entry and later buckets are summed into it: 100 then 50
     * gives 150.
     */
    private static void addBytes(SparseArray<Long> buffer, int uid, long bytes) {
        if (buffer.indexOfKey(uid) < 0) {
            buffer.append(uid, bytes);
        } else {
            buffer.put(uid, buffer.get(uid, 0L) + bytes);
        }
    }

    static void openChannels() {

        File uidStatDir = new File("/proc/uid_stat/");
        // If the directory cannot be listed, uids is null and both maps become null, so later file
        // reads return empty maps.
        String[] uids = uidStatDir.list();

        SparseArray<FileChannel> rxChannels = null;
        SparseArray<FileChannel> txChannels = null;

        if (uids != null) {
            rxChannels = new SparseArray<FileChannel>(uids.length);
            txChannels = new SparseArray<FileChannel>(uids.length);

            File uidFolder;
            for (final String uid : uids) {
                try {
                    uidFolder = new File("/proc/uid_stat/" + uid);

                    // If the sent file fails to open, the received channel for that uid is already
                    // in its map and the sent one is missing.
                    FileChannel source = new FileInputStream(new File(uidFolder, "tcp_rcv")).getChannel();
                    rxChannels.append(Integer.parseInt(uid), source);

                    source = new FileInputStream(new File(uidFolder, "tcp_snd")).getChannel();
                    txChannels.append(Integer.parseInt(uid), source);
                } catch (Exception e) {
                    CoreMediator.logException(e);
                }
            }
        }

        // The old channels are closed only after the new ones are open and before the new maps are
        // installed.
        closeChannels();
        TrafficCounter.rxChannels = rxChannels;
        TrafficCounter.txChannels = txChannels;
    }

}
