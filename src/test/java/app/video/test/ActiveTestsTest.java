package app.video.test;

import static app.core.NetPerformTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.speedtest.engine.SpeedTestConfig;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.tm.speedtest.model.PingResult;

import netperformtestserver.NetPerformTestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The active network tests against the local test server, each reporting to its handler under the
 * codes the speed test reads: multi-stream download (101 progress, 102 done) and upload (201,
 * 202) with their result tables, a download that cannot connect (103, its error kept), the ICMP
 * ping (304 with the parsed result) and the pre-download (320); an upload under a small limit has
 * its throughput from what the server took, and against a slower server runs to its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTestsTest {

    private final NetPerformTestServer server = new NetPerformTestServer(0, 100);
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    public ActiveTestsTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean heard(int what) {
        return received.stream().anyMatch(m -> m.what == what);
    }

    private Object payload(int what) {
        return received.stream().filter(m -> m.what == what).findFirst().get().obj;
    }

    @Test
    public void throughputPingAndPreDownloadReportTheirCodes() throws Exception {
        ThroughputCollector download = new ThroughputCollector(handler, 2, ThroughputCalculationMethod.AVERAGE, true);
        download.startDownload(server.url() + "/testfolder/testvec_100M.bin", 20 << 20);
        assertTrue(await(() -> heard(102) || heard(103)));
        assertTrue(heard(102));
        assertEquals(3, ((int[]) payload(101)).length);
        assertTrue(download.getSpeed() > 0);
        StringBuilder table = new StringBuilder();
        download.appendResults(table);
        assertTrue(table.toString(), table.toString().contains("TableDL{r{"));

        ThroughputCollector upload = new ThroughputCollector(handler, 2, ThroughputCalculationMethod.AVERAGE, false);
        upload.startUpload(server.url(), 20 << 20);
        assertTrue(await(() -> heard(202) || heard(203)));
        assertTrue(heard(201) && heard(202));
        assertTrue(upload.getSpeed() > 0);
        assertTrue(server.uploadRequests.get() == 2 && server.uploadedBytes.get() > 0);

        SpeedTestConfig config = new SpeedTestConfig();
        config.setIcmpParams("-c1");
        new Thread(new PingTask(handler, "localhost", PingTask.PingTargetType.ICMP_URL, config)).start();
        new Thread(new PreDownloadTask(handler, server.url())).start();
        assertTrue(await(() -> heard(304) && heard(320)));
        PingResult ping = (PingResult) payload(304);
        assertEquals("localhost", ping.getHost());
        // where the machine has no ping command the run fails with 506 and no times
        assertTrue(ping.getResultCode() == 0 ? ping.getMin() >= 0 : ping.getMin() == -1);
        assertEquals(3, server.downloadRequests.get());
    }

    @Test
    public void anUploadUnderASmallLimitHasItsThroughput() throws Exception {
        ThroughputCollector upload = new ThroughputCollector(handler, 2, ThroughputCalculationMethod.AVERAGE, false);
        upload.startUpload(server.url(), 6 << 20);
        assertTrue(await(() -> heard(202) || heard(203)));
        // from what the server took: two streams of 100 Mbit/s at most
        int speed = upload.getSpeed();
        assertTrue(String.valueOf(speed), speed > 0 && speed <= 210_000);
    }

    @Test
    public void anUploadUnderASmallLimitWaitsForASlowerServer() throws Exception {
        // two streams of 10 Mbit/s: the server takes about 2.5 s for 6 MB
        NetPerformTestServer slower = new NetPerformTestServer(0, 10);
        try {
            ThroughputCollector upload = new ThroughputCollector(handler, 2, ThroughputCalculationMethod.AVERAGE, false);
            upload.startUpload(slower.url(), 6 << 20);
            assertTrue(await(() -> heard(202) || heard(203)));
            long received = slower.uploadedBytes.get();
            assertEquals("stored " + upload.getSpeed() + " kbit/s", upload.getTotalBytes(), received);
            long rate = received * 8_000_000 / (slower.uploadEndNanos.get() - slower.uploadStartNanos.get());
            String figures = received + " bytes, server " + rate + " kbit/s, stored " + upload.getSpeed() + " kbit/s";
            assertTrue(figures, Math.abs(upload.getSpeed() - rate) <= rate / 4);
        } finally {
            slower.stop();
        }
    }

    @Test
    public void aDownloadThatCannotConnectEndsWithItsError() throws Exception {
        String closed = server.url();
        server.stop();
        ThroughputCollector download = new ThroughputCollector(handler, 1, ThroughputCalculationMethod.AVERAGE, true);
        download.startDownload(closed + "/testfolder/testvec_100M.bin", 1 << 20);
        assertTrue(await(() -> heard(102) || heard(103)));
        assertTrue(heard(103));
        assertFalse(heard(101));
        assertEquals(1, download.getResults().size());
    }
}
