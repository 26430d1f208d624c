package com.raltatia.datacollection.measurements.speedtest;

import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.connectivity.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;
import com.raltatia.datacollection.routines.RoutineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest2Test {
    private SpeedTestServer near;
    private SpeedTestServer far;
    private final List<SpeedTestState> states = new CopyOnWriteArrayList<>();
    private volatile boolean clockRuns = true;

    @Before
    public void setUp() throws Exception {
        freshSdk();
        // no event routines in the background that would outlive the test
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", false).commit();
        near = new SpeedTestServer(0, 0);
        far = new SpeedTestServer(0, 300);
        // SystemClock stands still under Robolectric: let it run (faster than real time) so the
        // transfers take time
        Thread clock = new Thread(() -> {
            while (clockRuns) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    @After
    public void tearDown() {
        clockRuns = false;
        near.stop();
        far.stop();
    }

    private void connectedTo(int type) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void manualRunPicksNearestServerTransfersAndStoresResult() {
        connectedTo(ConnectivityManager.TYPE_MOBILE);
        Configuration configuration = new Configuration("http://127.0.0.1:1");
        configuration.speedTestServers = "far=" + far.url() + ",near=" + near.url();
        ConfigurationManager.getInstance().setConfig(configuration);
        SpeedTest2 test = (SpeedTest2) MeasurementType.SPEED.getMeasurement();
        test.next = (result, state) -> {
            states.add(state);
            if (state == SpeedTestState.DL_STARTED) {
                connectedTo(ConnectivityManager.TYPE_WIFI);
            }
        };

        RoutineManager.RoutineManagerHolder.instance.run("manual");

        assertEquals(SpeedTestState.JUST_COMPLETED, states.get(states.size() - 1));
        assertTrue(states.containsAll(java.util.Arrays.asList(SpeedTestState.DL_PREPARING, SpeedTestState.DL_STARTED,
                SpeedTestState.UL_PREPARING, SpeedTestState.UL_STARTED)));
        assertEquals(3, near.latencyRequests.get());
        assertEquals(3, far.latencyRequests.get());
        assertEquals(3, near.downloadRequests.get());
        assertEquals(2, near.uploadRequests.get());
        assertEquals(0, far.downloadRequests.get() + far.uploadRequests.get());
        assertTrue(near.uploadedBytes.get() >= 5 * 1024 * 1024);

        Cursor row = MeasurementDatabase.db.rawQuery("SELECT ST_SERVER_NAME, ST_LATENCY, ST_DOWNLOAD_BYTES, ST_DOWNLOAD_THROUGHPUT,"
                + " ST_UPLOAD_BYTES, ST_UPLOAD_THROUGHPUT, ST_RELIABILITY_DOWNLOAD, ST_RELIABILITY_UPLOAD, ST_SERVER_IP, TRIGGER FROM speed", null);
        assertTrue(row.moveToFirst());
        assertEquals("near", row.getString(0));
        assertTrue(row.getLong(1) >= 0 && row.getLong(1) < 300);
        assertTrue(row.getLong(2) >= 10 * 1024 * 1024);
        assertTrue(row.getLong(3) > 0);
        assertTrue(row.getLong(4) >= 5 * 1024 * 1024);
        assertTrue(row.getLong(5) > 0);
        // the network went from mobile to Wi-Fi during the download
        assertEquals(9, row.getInt(6));
        assertEquals(0, row.getInt(7));
        assertEquals("127.0.0.1", row.getString(8));
        assertEquals("manual", row.getString(9));
        row.close();
    }

    @Test
    public void serverThatDoesNotAnswerEndsInFailedState() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            SpeedTestConfig config = new SpeedTestConfig();
            config.servers = Collections.singletonList(new ServerConfig("silent", "http://127.0.0.1:" + silent.getLocalPort()));
            SpeedTest2 test = new SpeedTest2((result, state) -> states.add(state),
                    new NetworkInfoProvider(AppContextHolder.context, SubscriptionTelephonyProvider.Holder.INSTANCE), config, null, null);
            CountDownLatch finished = new CountDownLatch(1);
            test.listeners.add(finished::countDown);

            test.start(new MeasurementContext("manual", MeasurementType.SPEED, false));

            assertTrue(finished.await(20, TimeUnit.SECONDS));
            SpeedTestState last = states.get(states.size() - 1);
            assertEquals(SpeedTestState.DL_PREPARING, last);
            assertTrue(last.failed);
            assertTrue(SpeedTestState.PING_RUNNING.failed);
            // onFinished comes before the state resets, inside the synchronized onTestFailed.
            synchronized (test) {
                assertEquals(SpeedTestState.NOT_STARTED, test.state);
            }
        }
    }

    @Test
    public void routineRunsSpeedTestOnlyOnConnectionsTheConfigurationEnables() {
        ConfigurationManager.getInstance().setConfig(new Configuration("http://127.0.0.1:1") {
            @Override
            public boolean isSpeedWifiEnabled() {
                return true;
            }
        });
        SpeedTest2 test = (SpeedTest2) MeasurementType.SPEED.getMeasurement();
        connectedTo(ConnectivityManager.TYPE_MOBILE);
        assertFalse(test.isEnabled("periodic"));
        assertTrue(test.isEnabled("manual"));
        connectedTo(ConnectivityManager.TYPE_WIFI);
        assertTrue(test.isEnabled("WIFI_CONNECTED"));
    }

    @Test
    public void serverSelectionPrefersLowestLatencyUnderThreshold() {
        SpeedTestConfig config = new SpeedTestConfig();
        config.servers = java.util.Arrays.asList(new ServerConfig("a", "http://127.0.0.1:1"), new ServerConfig("b", "http://127.0.0.1:2"));
        Map<String, Long> latency = new HashMap<>();
        latency.put("a", 300L);
        latency.put("b", 40L);
        ServerSelector selector = new ServerSelector(config, latency);
        assertEquals(ConfigurationManager.ServerStatus.OK, selector.serverStatus);
        assertEquals("b", selector.serverName);
        assertEquals("http://127.0.0.1:2/upload", selector.buildUrl("b", SpeedTestStep.Type.UPLOAD));

        latency.put("b", 1500L);
        latency.put("a", 1200L);
        selector = new ServerSelector(config, latency);
        assertEquals(ConfigurationManager.ServerStatus.MAX_LATENCY_THRESHOLD, selector.serverStatus);
        assertEquals("a", selector.selectServer(selector.serverNames));

        selector = new ServerSelector(config, new HashMap<>());
        assertEquals(ConfigurationManager.ServerStatus.UNKNOWN, selector.serverStatus);
        assertEquals("", selector.buildUrl("server-list-empty-error", SpeedTestStep.Type.DOWNLOAD));
    }
}
