package app.net.usage;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.TestNetworkStats;

import messageserver.MessageServer;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Background throughput: a download burst becomes a session ("BGT") with its dominant app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestNetworkStats.Summary.class, TestNetworkStats.Buckets.class})
public class ThroughputSessionTest {

    private MessageServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static Iterable<PhoneStateListener> phoneListeners(int events) {
        return ReflectionHelpers.callInstanceMethod(shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)),
                "getListenersForFlags", ClassParameter.from(int.class, events));
    }

    /** The device's totals and the app's count grow by the same download step. */
    private static void download(int totalRx, long appRx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(20000);
        TestNetworkStats.APP_BYTES.put(0, Map.of(10123, new long[] {appRx, 5000}));
    }

    @Test
    public void aBackgroundDownloadBurstIsReportedWithItsAppAndPeakRates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestNetworkStats.install();
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo("com.example.player", 4711, null);
        player.uid = 10123;
        player.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(player));
        shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.player");
        server = new MessageServer(0, 7);
        startCore(config(server.url()));
        grantRequiredPermissions();
        download(1000000, 200000);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        // the phone is on a cell with data and reports incoming data
        for (PhoneStateListener listener : phoneListeners(PhoneStateListener.LISTEN_CELL_LOCATION)) {
            GsmCellLocation cell = new GsmCellLocation();
            cell.setLacAndCid(310, 2201);
            listener.onCellLocationChanged(cell);
        }
        for (PhoneStateListener listener : phoneListeners(PhoneStateListener.LISTEN_DATA_ACTIVITY)) {
            listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        }

        // four samples a second apart, 500 kB each (the app 450 kB), then 2 s without traffic
        Looper sampling = Executors2.getComputationExecutor().getHandler().getLooper();
        for (int second = 1; second <= 4; second++) {
            download(1000000 + 500000 * second, 200000 + 450000L * second);
            Thread.sleep(1000);
            shadowOf(sampling).idleFor(Duration.ofSeconds(1));
        }
        Thread.sleep(2100);
        shadowOf(sampling).idleFor(Duration.ofSeconds(30));

        // e{date|duration|rx kB|tx kB|rx kbit/s|tx kbit/s|cell|network|screen|radio|mobile|app|importance|app rx kB|..|rates}; the app
        // (importance cached: 1) received most of it
        String session = "BGT\\{e\\{[^|]+\\|\\d+\\|1500\\|0\\|\\d+\\|0\\|[^|]*\\|[^|]*\\|[01]\\|\\d+\\|[01]"
                + "\\|[^|]+\\|1\\|[1-9]\\d*\\|0\\|[1-9]\\d*\\|0(\\|[1-9]\\d*){1,3}\\}.*hsa\\{1\\}.*";
        assertTrue(await(() -> {
            CoreMediator.getInstance().sendReportWithCallback(null);
            return server.messages.stream().anyMatch(m -> m.matches(".*" + session));
        }));
        assertFalse(server.messages.stream().anyMatch(m -> m.contains("BGT{e{") && m.contains("|Unknown|")));
    }
    private static TrafficSample sample(long timestamp, long rx, long tx) {
        TrafficSample sample = new TrafficSample();
        sample.timestamp = timestamp;
        sample.rxBytes = rx;
        sample.txBytes = tx;
        return sample;
    }

    @Test
    public void aSessionGoesOnWhileStepsAreShortFastAndOneWayAndNeedsMoreThan2sAndA70PercentApp() {
        TrafficSample first = sample(10000, 0, 0);
        // at most 2500 ms and 2 bytes per ms in either direction
        assertTrue(SessionTracker.isContinuation(sample(12500, 5000, 0), first));
        assertFalse(SessionTracker.isContinuation(sample(12500, 4999, 0), first));
        assertTrue(SessionTracker.isContinuation(sample(12000, 0, 4000), first));
        assertFalse(SessionTracker.isContinuation(sample(12501, 100000, 0), first));
        assertFalse(SessionTracker.isContinuation(sample(10000, 100000, 0), first));
        // a session's first pair fixes its direction; equal deltas count as upload
        assertTrue(SessionTracker.trendBetween(sample(11000, 10, 9), first) == SessionTracker.TrendDirection.DOWNLOAD);
        assertTrue(SessionTracker.trendBetween(sample(11000, 10, 10), first) == SessionTracker.TrendDirection.UPLOAD);

        // a session spans more than 2000 ms and has per-uid counters at its second and last sample
        TrafficSample second = sample(11000, 1000000, 0);
        TrafficSample last = sample(12001, 2000000, 0);
        second.uidSnapshots.put(10123, new UidSnapshot(11000, 10123, 400, 0, 0));
        last.uidSnapshots.put(10123, new UidSnapshot(12001, 10123, 400, 701000, 0));
        assertTrue(SessionStatsTask.isValidWindow(first, second, last));
        assertFalse(SessionStatsTask.isValidWindow(first, second, sample(12000, 2000000, 0)));
        // the app is dominant with more than 70 % of the session's bytes in its direction
        assertTrue(SessionStatsTask.pickDominantUid(second, last).uid == 10123);
        last.uidSnapshots.put(10123, new UidSnapshot(12001, 10123, 400, 700000, 0));
        assertTrue(SessionStatsTask.pickDominantUid(second, last) == null);
    }
}
