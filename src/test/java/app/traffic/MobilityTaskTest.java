package app.traffic;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertTrue;

import app.core.CoreMediator;

import messageserver.MessageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** The mobility detector: "moving" intervals from a series of cell ids. */
@RunWith(RobolectricTestRunner.class)
public class MobilityTaskTest {

    @Test
    public void manyCellsInShortTimeMakeAMovingInterval() throws Exception {
        MessageServer server = new MessageServer(0, 7);
        try {
            startCore(config(server.url()));
            TreeMap<Long, Integer> cells = new TreeMap<>();
            long start = 1_700_000_000_000L;
            for (int i = 0; i < 12; i++) {
                cells.put(start + i * 60_000L, 100 + i);
            }
            // twelve cells in eleven minutes
            new MobilityTask("mob").execute(cells).get(10, TimeUnit.SECONDS);
            CoreMediator.getInstance().sendReportWithCallback(null);
            assertTrue(await(() -> !server.messages.isEmpty()));
            // the interval from its first to its last cell, moving with probability 100 %
            assertTrue(server.messages.get(0), server.messages.get(0).contains("mob{mobC{20231114221320,20231114222420,100|}}"));
        } finally {
            server.stop();
        }
    }
}
