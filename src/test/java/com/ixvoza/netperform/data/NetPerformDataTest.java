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

import app.core.CoreMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The data API: usage today and over 30 days, calls, battery, from the stored history. */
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

        List<String> heard = new CopyOnWriteArrayList<>();
        data.requestDataUsageMobilePast30Days(history -> heard.add(
                (Looper.myLooper() == Looper.getMainLooper()) + " " + history.lastEntry().getValue() + " " + history.size()));
        data.requestBatteryUsage(history -> heard.add("battery " + history.size()), 1);
        DataRequest cancelled = data.requestDataUsageWifiPast30Days(history -> heard.add("wifi"));
        assertTrue(cancelled.cancelRequest());

        assertTrue(await(() -> heard.size() >= 2));
        Thread.sleep(200);
        idleMain();
        assertTrue(heard.toString(), heard.contains("true 5500 31") && heard.contains("battery 1"));
        assertEquals(heard.toString(), 2, heard.size());
    }
}
