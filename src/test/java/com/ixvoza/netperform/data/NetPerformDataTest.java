package com.ixvoza.netperform.data;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.concurrent.Executors2;
import app.core.CdrRecord;
import app.core.CoreMediator;
import app.core.TestNetworkStats;
import app.radio.trace.RatSample;

import com.tm.netperform.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The data API: usage, top-ten apps, calls, RAT shares, coverage, battery, from the stored history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestNetworkStats.Summary.class, TestNetworkStats.Buckets.class})
public class NetPerformDataTest {

    @Test
    public void usageAndBatteryAnswerFromTheHistoryOnTheMainThreadAndARequestCanBeCancelled() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        grantRequiredPermissions();
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(100);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        ShadowTrafficStats.setTotalRxBytes(6000);
        ShadowTrafficStats.setTotalTxBytes(600);
        NetPerformData data = new NetPerformData();

        assertEquals(Long.valueOf(5500), data.getDataUsageMobileToday());
        assertEquals(Long.valueOf(0), data.getDataUsageWifiToday());
        assertNull(data.getCallSuccessRatio());
        // stored rows: today 4 outgoing calls, 1 dropped, 120 s; 30 min on LTE
        // a second ago: the 30 days end (exclusive) at the moment of the query
        long now = System.currentTimeMillis() - 1000;
        CoreMediator.getState().storeRecords(new CdrRecord[]{
                new CdrRecord(now, 0, 0, 4), new CdrRecord(now, 2, 0, 1), new CdrRecord(now, 1, 0, 120)});
        RatSample lte = new RatSample();
        lte.timestamp = DateFormatter.startOfDay(now);
        lte.radioType = TelephonyManager.NETWORK_TYPE_LTE;
        lte.connected = true;
        lte.duration = 1_800_000L;
        CoreMediator.getState().storeRatEntries(Collections.singletonList(lte), 7);
        assertEquals(Double.valueOf(75.0), data.getCallSuccessRatio());

        List<String> heard = new CopyOnWriteArrayList<>();
        data.requestDataUsageMobilePast30Days(history -> heard.add(
                (Looper.myLooper() == Looper.getMainLooper()) + " " + history.lastEntry().getValue() + " " + history.size()));
        data.requestBatteryUsage(history -> heard.add("battery " + history.size()), 1);
        data.requestCallDurationOutgoingPast30Days(history -> heard.add("calls " + history.lastEntry().getValue()));
        data.requestRATSharePerDay(shares -> heard.add("4G " + shares.lastEntry().getValue().getPercentage4G()),
                1, NetPerformData.RadioAccessTechnology.MOBILE_AND_WIFI);
        DataRequest cancelled = data.requestDataUsageWifiPast30Days(history -> heard.add("wifi"));
        // its loading may already be done (cancelRequest then answers false), but the answer waits
        // for the main thread, and a cancelled request never calls back: four answers, no "wifi"
        cancelled.cancelRequest();

        assertTrue(await(() -> heard.size() >= 4));
        Thread.sleep(200);
        idleMain();
        assertTrue(heard.toString(), heard.contains("true 5500 31") && heard.contains("battery 1")
                && heard.contains("calls 120") && heard.contains("4G 100.0"));
        assertEquals(heard.toString(), 4, heard.size());
    }

    /** The phone's service state, once the SDK's computation thread has booked it. */
    private static void serviceState(int state) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(state).build());
        idleMain();
        assertTrue(await(() -> CoreMediator.getInstance().getServiceState() != null
                && CoreMediator.getInstance().getServiceState().getState() == state));
        AtomicBoolean passed = new AtomicBoolean();
        Executors2.getComputationExecutor().schedule(() -> passed.set(true));
        assertTrue(await(passed::get));
    }

    @Test
    public void topTenAppsComeRankedByBytesOnTheMainThreadAndCoverageIsTheTimeInService() throws Exception {
        // mobile: twelve apps, uid 10001 + i with (i + 1) * 1000 bytes; Wi-Fi: 10020 with 1500 bytes, 10001 with 500
        Map<Integer, long[]> mobile = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            mobile.put(10001 + i, new long[] {(i + 1) * 900L, (i + 1) * 100L});
        }
        TestNetworkStats.install();
        TestNetworkStats.APP_BYTES.put(0, mobile);
        TestNetworkStats.APP_BYTES.put(1, new HashMap<>(Map.of(10020, new long[] {1000, 500}, 10001, new long[] {400, 100})));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        grantRequiredPermissions();
        startCore(config("http://127.0.0.1:9"));
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        NetPerformData data = new NetPerformData();

        List<String> heard = new CopyOnWriteArrayList<>();
        data.requestTopTenAppsMobile(new Ranking("mobile", heard));
        data.requestTopTenAppsWifi(new Ranking("wifi", heard));
        assertTrue(await(() -> heard.size() == 2));
        // the ten largest of 78 kB, largest first; Wi-Fi: 1500 and 500 of 2000 bytes, then the rest with none
        assertTrue(heard.toString(), heard.contains("mobile true [10012, 10011, 10010, 10009, 10008, 10007, 10006, "
                + "10005, 10004, 10003] " + (12 * 100.0 / 78)));
        assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("wifi true [10020, 10001, ") && h.endsWith(" 75.0")));

        // 10 minutes in service, then 10 minutes out of service
        serviceState(ServiceState.STATE_IN_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        serviceState(ServiceState.STATE_IN_SERVICE);
        assertEquals(Double.valueOf(50.0), data.getNetworkCoverage());
        assertEquals(Double.valueOf(50.0), data.getDataCoverage());
    }

    /** Notes the thread, the apps in their order and the first share of a top-ten answer. */
    private static class Ranking implements TopTenAppsRequestListener {
        private final String name;
        private final List<String> heard;

        Ranking(String name, List<String> heard) {
            this.name = name;
            this.heard = heard;
        }

        @Override
        public void onRequestFinished(LinkedHashMap<String, Double> appShares) {
            heard.add(name + " " + (Looper.myLooper() == Looper.getMainLooper()) + " " + appShares.keySet() + " "
                    + appShares.values().iterator().next());
        }

        @Override
        public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) {
            heard.add(name + " failed " + reason);
        }
    }
}
