package com.ixvoza.netperform.data;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.telephony.TelephonyManager;

import app.core.CdrRecord;
import app.core.CoreMediator;
import app.radio.trace.RatSample;

import com.tm.netperform.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The data API: usage today and over 30 days, calls, RAT shares, battery, from the stored history. */
@RunWith(RobolectricTestRunner.class)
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
}
