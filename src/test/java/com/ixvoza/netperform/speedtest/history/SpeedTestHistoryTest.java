package com.ixvoza.netperform.speedtest.history;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speedtest.history.SpeedTestResult;

/**
 * The history's order and its deletes: stored tests come back newest first; the comparator puts
 * the fastest download first and the lowest ping first; deleting some keeps the others, clear
 * removes all; while collection is off the history is not there.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestHistoryTest {

    private final NetPerformStateListener quiet = new NetPerformStateListener() {
        public void onStarted() {
        }

        public void onStopped() {
        }

        public void onPersonalizedStarted() {
        }

        public void onPersonalizedStopped() {
        }

        public void onPersonalizationUpdated() {
        }

        public void onError(Error error) {
        }
    };

    @Before
    public void setUp() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        grantRequiredPermissions();
        NetPerformContext.start(quiet);
        idleMain();
        SpeedTestHistory.clearSpeedTests();
    }

    private static SpeedTestEntry entry(long time, int download, double ping) {
        SpeedTestResult result = new SpeedTestResult(time);
        result.setConnectionCount(download);
        result.setThroughputPrimary(ping);
        return new SpeedTestEntry(result);
    }

    private static List<Long> times(List<SpeedTestEntry> entries) {
        List<Long> times = new ArrayList<>();
        for (SpeedTestEntry e : entries) {
            times.add(e.getTime());
        }
        return times;
    }

    @Test
    public void newestFirstAndTheComparatorsOrders() {
        SpeedTestHistory.saveSpeedTest(entry(2000, 500, 30));
        SpeedTestHistory.saveSpeedTest(entry(3000, 100, 10));
        SpeedTestHistory.saveSpeedTest(entry(1000, 900, 20));

        List<SpeedTestEntry> history = SpeedTestHistory.getSpeedTests();
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), times(history));

        history.sort(new SpeedTestEntryComparator(SpeedTestEntryComparator.SortOrder.ORDER_BY_DOWNLOAD));
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), times(history));
        history.sort(new SpeedTestEntryComparator(SpeedTestEntryComparator.SortOrder.ORDER_BY_PING));
        assertEquals(Arrays.asList(3000L, 1000L, 2000L), times(history));
        assertEquals(1000L, SpeedTestHistory.getEntryByTimestamp(1000).getTime());
    }

    @Test
    public void deletesKeepTheOthersAndClearRemovesAll() {
        SpeedTestHistory.saveSpeedTest(entry(1000, 1, 1));
        SpeedTestHistory.saveSpeedTest(entry(2000, 2, 2));
        SpeedTestHistory.saveSpeedTest(entry(3000, 3, 3));

        SpeedTestHistory.deleteSpeedTestEntries(Arrays.asList(SpeedTestHistory.getEntryByTimestamp(1000),
                SpeedTestHistory.getEntryByTimestamp(3000)));
        assertEquals(Arrays.asList(2000L), times(SpeedTestHistory.getSpeedTests()));

        SpeedTestHistory.clearSpeedTests();
        assertTrue(SpeedTestHistory.getSpeedTests().isEmpty());

        NetPerformContext.stop(quiet);
        idleMain();
        assertNull(SpeedTestHistory.getSpeedTests());
    }
}
