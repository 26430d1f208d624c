package obvovio.calltimer;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;

import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows for NetworkStatsManager, which Robolectric does not serve: mobile usage per uid
 * set by the test ({@link #add}), summed the way the platform reports it.
 */
@Implements(NetworkStatsManager.class)
public class FakeNetworkStats {

    /** {uid, rxBytes, txBytes} rows. */
    public static final List<long[]> ROWS = new ArrayList<>();

    /** Publishes a "netstats" service, so that getSystemService returns a manager to shadow. */
    @SuppressWarnings("unchecked")
    public static void install() throws ClassNotFoundException {
        ROWS.clear();
        Class<? extends IInterface> type = (Class<? extends IInterface>) Class.forName("android.net.INetworkStatsService");
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> null);
        ShadowServiceManager.addBinderService("netstats", type, service);
    }

    public static void add(int uid, long rx, long tx) {
        ROWS.add(new long[]{uid, rx, tx});
    }

    private static NetworkStats stats(int uid) {
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        Rows rows = Shadow.extract(stats);
        for (long[] row : ROWS) {
            if (uid < 0 || row[0] == uid) rows.rows.add(row);
        }
        return stats;
    }

    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
        return stats(-1);
    }

    @Implementation
    protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
        return stats(uid);
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long start, long end) {
        long[] sum = {0, 0, 0};
        for (long[] row : ROWS) {
            sum[1] += row[1];
            sum[2] += row[2];
        }
        return Rows.bucket(sum);
    }

    /** Shadow of NetworkStats: iterates the rows given by FakeNetworkStats. */
    @Implements(NetworkStats.class)
    public static class Rows {
        final List<long[]> rows = new ArrayList<>();
        private int next;

        static NetworkStats.Bucket bucket(long[] row) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            fill(bucket, row);
            return bucket;
        }

        private static void fill(NetworkStats.Bucket bucket, long[] row) {
            ReflectionHelpers.setField(bucket, "mUid", (int) row[0]);
            ReflectionHelpers.setField(bucket, "mRxBytes", row[1]);
            ReflectionHelpers.setField(bucket, "mTxBytes", row[2]);
        }

        @Implementation
        protected boolean hasNextBucket() {
            return next < rows.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            if (!hasNextBucket()) return false;
            fill(bucket, rows.get(next++));
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
