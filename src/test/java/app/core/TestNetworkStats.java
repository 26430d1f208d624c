package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * NetworkStatsManager, which Robolectric does not provide, for the SDK's tests: the bytes per uid
 * (rx, tx) of each network type (0 mobile, 1 Wi-Fi) set by the test, as the summary gives them.
 * A test using it names {@link Summary} and {@link Buckets} as its shadows.
 */
public final class TestNetworkStats {

    public static final Map<Integer, Map<Integer, long[]>> APP_BYTES = new HashMap<>();

    private TestNetworkStats() {
    }

    /** Clears the bytes and makes the application's NETWORK_STATS_SERVICE a manager to shadow. */
    public static void install() {
        APP_BYTES.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, ReflectionHelpers.callConstructor(NetworkStatsManager.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(INetworkStatsService.class, null)));
    }

    /** The summary of the type's bytes. */
    @Implements(NetworkStatsManager.class)
    public static class Summary {
        @Implementation
        protected NetworkStats querySummary(int type, String subscriberId, long start, long end) {
            return ReflectionHelpers.callConstructor(NetworkStats.class,
                    ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
                    ClassParameter.from(int.class, type), ClassParameter.from(long.class, start),
                    ClassParameter.from(long.class, end), ClassParameter.from(INetworkStatsService.class, null));
        }
    }

    /** NetworkStats: one bucket per uid of the type (handed in as the flags). */
    @Implements(NetworkStats.class)
    public static class Buckets {
        private Iterator<Map.Entry<Integer, long[]>> rows;

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int type, long start, long end,
                INetworkStatsService service) {
            rows = new ArrayList<>(APP_BYTES.getOrDefault(type, Collections.emptyMap()).entrySet()).iterator();
        }

        @Implementation
        protected boolean hasNextBucket() {
            return rows.hasNext();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            Map.Entry<Integer, long[]> row = rows.next();
            ReflectionHelpers.setField(bucket, "mUid", row.getKey());
            ReflectionHelpers.setField(bucket, "mRxBytes", row.getValue()[0]);
            ReflectionHelpers.setField(bucket, "mTxBytes", row.getValue()[1]);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
