package app.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.core.CoreMediator;
import app.core.NetPerformTestSupport;
import app.core.TestNetworkStats;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import messageserver.MessageServer;

/** Wi-Fi connections, scans and access-point lists of the active SDK in the "Wifi" report section. */
@RunWith(RobolectricTestRunner.class)
public class WifiCollectorTest {

    private MessageServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static ScanResult scan(String bssid, String ssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    @Test
    public void connectionScanAndAccessPointsAreReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(WifiCollector.class, "instance", null);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        ShadowWifiManager wifi = shadowOf(wifiManager);
        wifiManager.setWifiEnabled(true);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID("00:11:22:33:44:55");
        shadowOf(connection).setSSID("\"home\"");
        shadowOf(connection).setRssi(-55);
        shadowOf(connection).setLinkSpeed(144);
        wifi.setConnectionInfo(connection);
        wifi.setScanResults(Arrays.asList(scan("00:11:22:33:44:55", "home", -55, 2412),
                scan("66:77:88:99:aa:bb", "cafe", -80, 5180)));
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"office\"";
        saved.BSSID = "cc:dd:ee:ff:00:11";
        wifiManager.addNetwork(saved);

        server = new MessageServer(0, 7);
        NetPerformTestSupport.grantRequiredPermissions();
        JSONObject config = NetPerformTestSupport.config(server.url()).put("core.wifi.cap", 1);
        CoreMediator core = NetPerformTestSupport.startCore(config);
        core.startMonitoring(null);
        NetPerformTestSupport.idleMain();

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        NetPerformTestSupport.idleMain();

        // the scan: strongest first, the connected access point with its link speed
        String scanReport = WifiCollector.getInstance().buildReport().toString();
        assertTrue(scanReport, scanReport.matches("wi\\{v\\{4\\}t\\{\\d+\\}s\\{001122334455\\|.*\\|2412\\|-55\\|144\\}"
                + "w\\{66778899aabb\\|.*\\|5180\\|-80\\|-1\\}f\\{e\\{2412\\|1\\}e\\{5180\\|1\\}\\}.*"));

        core.sendReportWithCallback(null);
        assertTrue(NetPerformTestSupport.await(() -> server.messages.stream().anyMatch(m -> m.contains("Wifi{"))));
        String report = server.messages.stream().filter(m -> m.contains("Wifi{")).findFirst().get();
        // the access points seen and saved (core.wifi.cap), and the connection
        assertTrue(report, report.contains("wai{t{"));
        assertTrue(report, report.contains("bssid{66:77:88:99:aa:bb}"));
        assertTrue(report, report.contains("bssid{cc:dd:ee:ff:00:11}"));
        assertTrue(report, report.matches(".*Wifi\\{v\\{4\\}e\\{001122334455\\|.*\\|\\d+\\|-55\\|2412\\|144\\|1\\|.*"));
    }

    /** Wi-Fi traffic of 1000 bytes each way per ms of the span asked for. */
    @Implements(NetworkStatsManager.class)
    public static class SpanStats extends TestNetworkStats.Summary {
        @Implementation
        @Override
        protected NetworkStats querySummary(int type, String subscriberId, long start, long end) {
            TestNetworkStats.APP_BYTES.put(1, Map.of(10001, new long[] {(end - start) * 1000, (end - start) * 1000}));
            return super.querySummary(type, subscriberId, start, end);
        }
    }

    @Test
    @Config(shadows = {SpanStats.class, TestNetworkStats.Buckets.class})
    public void rxAndTxReadTogetherAreTotalsOverTheSameSpan() throws Exception {
        server = new MessageServer(0, 7);
        NetPerformTestSupport.startCore(NetPerformTestSupport.config(server.url()));
        TestNetworkStats.install();
        DataUsageTracker usage = new DataUsageTracker();
        Thread.sleep(200);

        long rx = usage.getRxBytes();
        long tx = usage.getTxBytes();
        // both reads count the bytes since the tracker started, about 200 ms of traffic
        assertTrue("rx " + rx, rx >= 150000);
        assertTrue("tx " + tx + " rx " + rx, tx >= rx);
    }
}
