package com.ixvoza.netperform.speedtest;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;

import messageserver.MessageServer;
import netperformtestserver.NetPerformTestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The public speed test against the local test server: built with SpeedTestBuilder behind the
 * config, it runs download, upload (two streams each, the configured calculation method) and the
 * HTTP ping, tells its listener, gives its results and is kept in the history; a cancel stops it;
 * a server that is down ends it with an invalid result.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private final NetPerformTestServer target = new NetPerformTestServer(0, 100);
    private final MessageServer server = new MessageServer(0, 7);
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private WebView webView;

    private final SpeedTestListener listener = new SpeedTestListener() {
        @Override
        public void onSpeedTestDidNotStart(SkipReason reason) {
            heard.add("not started " + reason);
        }

        @Override
        public void onSpeedtestDidStart(String id) {
            heard.add("start");
        }

        @Override
        public void onSpeedtestDidCancel(String id, CancelReason reason) {
            heard.add("cancel " + reason);
        }

        @Override
        public void onSpeedtestDidFinish(String id) {
            heard.add("finish");
        }

        @Override
        public void onSpeedtestServerRequestDidFinish() {
        }

        @Override
        public void onSpeedtestServerRequestDidStart() {
        }

        @Override
        public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) {
            heard.add("task " + taskType);
        }

        @Override
        public void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result) {
            heard.add("done " + taskType);
        }

        @Override
        public void onSpeedtestTask(SpeedTest.TaskType taskType, double progress, double currentBitrate) {
            heard.add("progress " + taskType);
        }

        @Override
        public WebView getWebView() {
            return webView;
        }
    };

    public SpeedTestTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        JSONObject speedTest = new JSONObject()
                .put("core.st.urls", new JSONArray().put("0;" + target.url() + ";1;DE"))
                .put("core.st.ping.http.url", target.url() + "/favicon.ico")
                .put("core.st.dl.streams", 2)
                .put("core.st.ul.streams", 2)
                .put("core.st.dl.file.cell.etc", "/testfolder/testvec_100M.bin")
                .put("core.st.dl.mb.max.cell.etc", 40)
                .put("core.st.ul.mb.max.cell.etc", 40);
        startCore(config(server.url()).put("core.st.config", speedTest));
        grantRequiredPermissions();
        NetPerformContext.start(new NetPerformStateListener() {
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
        });
        idleMain();
        SpeedTestHistory.clearSpeedTests();
    }

    @After
    public void tearDown() {
        target.stop();
        server.stop();
    }

    private SpeedTest build(boolean upload) {
        SpeedTestBuilder builder = new SpeedTestBuilder(RuntimeEnvironment.getApplication(), listener);
        builder.setDownloadEnabled(true);
        builder.setUploadEnabled(upload);
        builder.setPingHttpEnabled(upload);
        builder.setSpeedTestThroughputCalculationMethod(ThroughputCalculationMethod.SKIP_BEST10_WORST30);
        return builder.build();
    }

    @Test
    public void runsDownloadUploadAndPingAndKeepsTheResultInTheHistory() throws Exception {
        SpeedTest test = build(true);
        assertTrue(test.startSpeedtest());
        assertTrue(await(() -> heard.contains("finish")));

        assertEquals(heard.toString(), "start", heard.get(0));
        assertTrue(heard.indexOf("done DOWNLOAD") < heard.indexOf("task UPLOAD"));
        assertTrue(heard.indexOf("done UPLOAD") < heard.indexOf("task PING_HTTP"));
        assertTrue(heard.contains("progress DOWNLOAD"));
        assertTrue(heard.contains("progress UPLOAD"));
        assertTrue(target.downloadRequests.get() == 2 && target.uploadRequests.get() == 2);
        assertEquals(5, target.pageRequests.get());

        assertTrue(test.getDLResult().isValid());
        assertTrue(test.getDLResult().getThroughput() > 0);
        assertTrue(test.getULResult().getThroughput() > 0);
        assertTrue(test.getHttpPingResult().isValid());
        assertEquals("DE", test.getSpeedtestServerIsoCountryCode(SpeedTest.TaskType.DOWNLOAD));
        assertEquals(target.url(), test.getSpeedtestServerURL(SpeedTest.TaskType.UPLOAD));

        List<SpeedTestEntry> history = SpeedTestHistory.getSpeedTests();
        assertEquals(1, history.size());
        SpeedTestEntry entry = history.get(0);
        assertEquals(test.getDLResult().getThroughput().longValue(), entry.getDownlinkThroughput());
        assertEquals(test.getULResult().getThroughput().longValue(), entry.getUplinkThroughput());
        assertEquals(ThroughputCalculationMethod.SKIP_BEST10_WORST30, entry.getThroughputCalculationMethod());
        assertEquals(SpeedTestEntry.NetworkType.MOBILE, entry.getNetworkType());

        SpeedTestHistory.deleteSpeedTestEntry(entry);
        assertTrue(SpeedTestHistory.getSpeedTests().isEmpty());
    }

    @Test
    public void aServerThatIsDownEndsTheTestWithAnInvalidResult() throws Exception {
        target.stop();
        SpeedTest test = build(false);
        assertTrue(test.startSpeedtest());
        assertTrue(await(() -> heard.contains("done DOWNLOAD")));
        idleMain();
        assertTrue(heard.toString(), heard.contains("finish"));
        assertFalse(test.getDLResult().isValid());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        SpeedTest test = build(false);
        assertTrue(test.startSpeedtest());
        assertTrue(await(() -> heard.contains("task DOWNLOAD")));

        test.cancelSpeedtest();
        idleMain();
        Thread.sleep(1500);
        idleMain();

        assertTrue(heard.toString(), heard.contains("cancel CANCELED_BY_USER"));
        assertFalse(heard.contains("done DOWNLOAD"));
        assertFalse(heard.contains("finish"));
        assertNotNull(SpeedTestHistory.getSpeedTests());
        assertTrue(SpeedTestHistory.getSpeedTests().isEmpty());
    }

    @Test
    public void theWebsiteTestTimesThePageLoadInTheListenersView() throws Exception {
        webView = new WebView(RuntimeEnvironment.getApplication());
        SpeedTestBuilder builder = new SpeedTestBuilder(RuntimeEnvironment.getApplication(), listener);
        builder.setWebPageTestEnabled(true);
        SpeedTest test = builder.build();
        assertTrue(test.startSpeedtest());
        assertTrue(await(() -> heard.contains("task WEBSITE")));
        assertEquals(target.url() + "/testpage_km", shadowOf(webView).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(await(() -> heard.contains("finish")));
        assertTrue(test.getWebResult().isValid());
        assertTrue(test.getWebResult().getLoadingTimeSeconds() >= 1.5);
        assertTrue(SpeedTestHistory.getSpeedTests().get(0).getWebsiteLoadingTimeSeconds() >= 1.5);
    }
}
