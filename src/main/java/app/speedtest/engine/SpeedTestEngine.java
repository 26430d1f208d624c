package app.speedtest.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.CoreConfig;
import app.core.CoreMediator;
import app.net.NetworkTypes;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.video.test.NetworkTask;
import app.video.test.PingTask;
import app.video.test.SequentialDownloadTask;
import app.video.test.ThroughputCollector;
import app.video.test.VideoTestTask;

import com.tm.netperform.NetworkTypeRanker;
import com.tm.speedtest.model.PingResult;
import com.tm.speedtest.model.TransferResult;
import com.tm.speedtest.server.ServerInfo;
import com.tm.y.log.LogBuffer;
import com.tm.y.log.LogEntry;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import speedtest.history.HistoryStore;
import speedtest.history.SpeedTestResult;

/**
 * The speed-test engine. Its owner (the public {@code SpeedTest} or the auto test's
 * {@code AutoSpeedTestHandler}) runs it step by step ({@link #runStep}: 0 start, 2 download,
 * 3 upload, 4 ICMP ping, 5 website, 6 HTTP ping, 8 video) and hears its events through the
 * {@link TestEventListener}, always later on the main thread, never inside runStep:
 * 1001/1000 server request start/end, 1003 roaming (no test), 1002 no server, 2000 best server,
 * 0 started; 101-199/201-299 download/upload progress (arg1 percent, AVERAGE_MEASURE the
 * throughput by the configured calculation method, INSTANT_MEASURE the last samples' average, both
 * kbit/s), 102/202 done, 103/203 done with a stream's error (its code 501-505 first, and with the
 * config's skip flag the end 1 after it); 311 HTTP-ping progress, 312 HTTP ping
 * done; 300 ICMP ping done; 400 website loaded; 709 video ended (played, timed out or failed);
 * 501-509 a task's error; 1 end (CANCEL_REASON when cancelled). The servers are the config's
 * server list ({@link EndpointSet}, chosen by the network's country code), the HTTP ping's the
 * config's ping URL. The test's result is
 * stored in the speed-test history when the config says so.
 */
public class SpeedTestEngine implements Handler.Callback {

    /** The throughput readings of a progress event, in kbit/s. */
    public static class SpeedValues {
        public long averageValue;
        public long instantValue;
    }

    /** Times the page load of the website test in the owner's WebView (from step 5 to the page's end). */
    public class WebTestClient extends WebViewClient {

        /** The page must load within 30 s, else the test ends with error 509. */
        public void startTimeouts() {
            handler.sendEmptyMessageDelayed(WEB_TIMEOUT, 30000L);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            finishWebsite(0);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            finishWebsite(505);
        }
    }

    private static final int WEB_TIMEOUT = 9001;

    /** False once the user cancelled: then nothing of the test is stored. */
    public boolean userDataEnabled = true;

    private final Context context;
    private final SpeedTestConfig config;
    private final LogBuffer log;
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final EndpointSet endpoints;
    private final ThroughputCalculationMethod method;
    private final List<NetworkSnapshot> networks = new ArrayList<>();
    private TestEventListener listener;
    private BroadcastReceiver networkReceiver;
    private ThroughputCollector collector;
    private NetworkTask task;
    private VideoTestTask video;

    private SpeedTestResult result;
    private String testUid;
    private long testStartTime;
    private ServerInfo disclaimer;
    private long downloadMain, downloadAverage, download50;
    private long uploadMain, uploadAverage, upload50;
    private double delayMin, delayAverage, trimmedDelay;
    private double pingMin, pingAverage, trimmedPing;
    private long webStart;
    private boolean stored;
    private long stopTime;

    private SpeedTestEngine(Context context, SpeedTestConfig config, LogBuffer log) {
        this.context = context;
        this.config = config;
        this.log = log;
        this.endpoints = new EndpointSet(config);
        this.method = ThroughputCalculationMethod.fromInteger(config.getTputMethod());
    }

    public static SpeedTestEngine create(Context context, SpeedTestConfig config, LogBuffer log) {
        return new SpeedTestEngine(context, config, log);
    }

    public static SpeedTestEngine create(Context context, SpeedTestConfig config) {
        return new SpeedTestEngine(context, config, new LogBuffer());
    }

    /** A copy of the speed-test settings of the core's config (its core.st.config). */
    public static SpeedTestConfig defaultConfig() {
        CoreConfig settings = CoreMediator.getAppSettings();
        try {
            if (settings != null) {
                return settings.getConnSettings().copyConfig();
            }
        } catch (CloneNotSupportedException e) {
            CoreMediator.logException(e);
        }
        return new SpeedTestConfig();
    }

    public void setListener(TestEventListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void runStep(int step) {
        log.append(new LogEntry(Clock.now(), "runStep", String.valueOf(step)));
        switch (step) {
            case 0:
                startTest();
                break;
            case 2:
                collector = new ThroughputCollector(handler, config.getDlStreams(), method, true);
                collector.startDownload(endpoints.getDownlinkEndpoint().getUrl() + downloadFile(), downloadMb() << 20);
                break;
            case 3:
                collector = new ThroughputCollector(handler, config.getUlStreams(), method, false);
                collector.startUpload(endpoints.getUplinkEndpoint().getUrl(), uploadMb() << 20);
                break;
            case 4:
                startTask(new PingTask(handler, config.getIcmpUrl(), PingTask.PingTargetType.ICMP_URL, config));
                break;
            case 5:
                // the owner loads the page right after this step
                webStart = Clock.elapsedRealtime();
                stopTime = 0;
                break;
            case 6:
                startTask(new SequentialDownloadTask(handler, getTaskUrl(SpeedTest.TaskType.PING_HTTP), 5));
                break;
            case 8:
                // the player's callbacks and the video test's timers run on the engine's thread
                handler.post(() -> {
                    video = new VideoTestTask(config, handler, null);
                    video.start();
                });
                break;
            default:
                break;
        }
    }

    private void startTest() {
        testStartTime = Clock.now();
        testUid = UUID.randomUUID().toString();
        result = new SpeedTestResult(testStartTime);
        result.setCalculationMethod(method);
        stored = false;
        networks.clear();
        networks.add(snapshotNetwork());
        post(1001, 0, null);
        if (!config.isRunRoaming() && NetworkHelper.isCurrentlyRoaming()) {
            post(1003, 0, null);
            return;
        }
        endpoints.resolve();
        post(1000, 0, null);
        Endpoint base = endpoints.getBaseEndpoint();
        if (!endpoints.isUsable(base) && !endpoints.isUsable(endpoints.getDownlinkEndpoint())
                && !endpoints.isUsable(endpoints.getUplinkEndpoint())) {
            post(1002, 0, null);
            return;
        }
        disclaimer = new ServerInfo(base.getLabel(), base.getUrl());
        post(2000, 0, null);
        post(0, 0, null);
    }

    private void startTask(NetworkTask networkTask) {
        task = networkTask;
        new Thread(networkTask).start();
    }

    private boolean isWifi() {
        return NetworkHelper.isWifiConnected();
    }

    private boolean is4g() {
        return NetworkTypes.getGeneration(NetworkTypes.getNetworkType()) == NetworkTypes.CellGeneration.CLASS_4G;
    }

    private String downloadFile() {
        return isWifi() ? config.getDlFileWifi() : is4g() ? config.getDlFileCell4g() : config.getDlFileCellEtc();
    }

    private int downloadMb() {
        return isWifi() ? config.getDlMbMaxWifi() : is4g() ? config.getDlMbMaxCell4g() : config.getDlMbMaxCellEtc();
    }

    private int uploadMb() {
        return isWifi() ? config.getUlMbMaxWifi() : is4g() ? config.getUlMbMaxCell4g() : config.getUlMbMaxCellEtc();
    }

    /** Delivers an event on the main thread, after the current call has returned. */
    private void post(final int what, final int arg1, Bundle data) {
        final Bundle bundle = data == null ? new Bundle() : data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TestEventListener l = listener;
                if (l != null) {
                    l.onEvent(what, arg1, bundle);
                }
            }
        });
    }

    private static Bundle measures(long average, long instant) {
        Bundle bundle = new Bundle();
        bundle.putLong("AVERAGE_MEASURE", average);
        bundle.putLong("INSTANT_MEASURE", instant);
        return bundle;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 101:
                case 201: {
                    int[] values = (int[]) msg.obj;
                    post(msg.what, values[0], measures(values[2], values[1]));
                    break;
                }
                case 102:
                case 103:
                    downloadMain = collector.getSpeed();
                    downloadAverage = collector.getAverageSpeed();
                    download50 = collector.getSpeedBest10Worst40();
                    result.setConnectionCount((int) downloadMain);
                    postStepEnd(msg.what, measures(downloadMain, downloadAverage));
                    break;
                case 202:
                case 203:
                    uploadMain = collector.getSpeed();
                    uploadAverage = collector.getAverageSpeed();
                    upload50 = collector.getSpeedBest10Worst40();
                    result.setThreadCount((int) uploadMain);
                    postStepEnd(msg.what, measures(uploadMain, uploadAverage));
                    break;
                case 311:
                    post(311, ((int[]) msg.obj)[0], null);
                    break;
                case 312:
                    onHttpPingDone((List<?>) msg.obj);
                    break;
                case 304:
                    onIcmpPingDone((PingResult) msg.obj);
                    break;
                case WEB_TIMEOUT:
                    finishWebsite(509);
                    break;
                case 706:
                    if (video != null && !video.startVideo((TaskResult2) msg.obj, context)) {
                        finishVideo(723);
                    }
                    break;
                case 709:
                case 722:
                case 723:
                    finishVideo(msg.what);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return true;
    }

    /**
     * Reports a transfer step's end (102/202); after a stream's error (103/203) its code (501-505)
     * goes first, and with the config's skip flag the test ends there.
     */
    private void postStepEnd(int what, Bundle measures) {
        boolean failed = what % 100 == 3;
        if (failed) {
            post(collector.getThreadSpeed(), 0, null);
        }
        post(what, 100, measures);
        if (failed && config.isSkip()) {
            abortTest();
        }
    }

    /** Min, average and the average of the best 3 of the 5 request times of the HTTP ping. */
    private void onHttpPingDone(List<?> transfers) {
        List<Long> latencies = new ArrayList<>();
        int error = 0;
        for (Object transfer : transfers) {
            TransferResult t = (TransferResult) transfer;
            if (t.getResultCode() == 0) {
                latencies.add(t.getEndTime() - t.getStartTime());
            } else {
                error = 503;
            }
        }
        task = null;
        if (latencies.isEmpty()) {
            delayMin = delayAverage = trimmedDelay = 0;
            post(error == 0 ? 503 : error, 0, null);
        } else {
            Long[] sorted = latencies.toArray(new Long[0]);
            Arrays.sort(sorted);
            delayMin = sorted[0];
            delayAverage = mean(sorted, sorted.length);
            trimmedDelay = mean(sorted, Math.min(3, sorted.length));
            result.setThroughputSecondary(delayMin);
        }
        post(312, 100, measures((long) delayAverage, (long) delayMin));
    }

    private static double mean(Long[] values, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
    }

    private void onIcmpPingDone(PingResult ping) {
        task = null;
        pingMin = ping.getMin();
        pingAverage = ping.getAverage();
        trimmedPing = ping.getTrimmed();
        if (ping.getResultCode() >= 501 && ping.getResultCode() <= 509) {
            post(ping.getResultCode(), 0, null);
        } else if (pingMin >= 0) {
            result.setThroughputPrimary(pingMin);
        }
        post(300, 100, measures((long) pingAverage, (long) pingMin));
    }

    private void finishWebsite(int error) {
        handler.removeMessages(WEB_TIMEOUT);
        if (stopTime > 0 || result == null) {
            return;
        }
        stopTime = Math.max(1, Clock.elapsedRealtime() - webStart);
        if (error > 0) {
            post(error, 0, null);
        } else {
            result.setErrorCode((int) stopTime);
        }
        post(400, 100, measures(stopTime, stopTime));
    }

    /** Ends the video test (709 played to its end, 722 timed out, 723 failed) and reports it (709). */
    private void finishVideo(int state) {
        if (video != null) {
            video.endTest(state);
            video = null;
            post(709, 100, null);
        }
    }

    private NetworkSnapshot snapshotNetwork() {
        NetworkSnapshot network = new NetworkSnapshot();
        try {
            if (NetworkHelper.isWifiConnected()) {
                network.setWifi(1);
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                network.setSsid(wifi.getConnectionInfo().getSSID());
            } else {
                network.setSsid(NetworkHelper.getCurrentNetworkInfo().getOperatorName());
                network.setCellTech(NetworkTypes.getNetworkType());
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return network;
    }

    /** Notes each network the device moves to while the test runs. */
    public void registerNetworkListener() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                networks.add(snapshotNetwork());
            }
        };
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkListener() {
        if (networkReceiver != null) {
            try {
                context.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
            networkReceiver = null;
        }
    }

    /** Stops the running task. */
    public void cancelTest() {
        handler.removeMessages(WEB_TIMEOUT);
        if (collector != null) {
            collector.stop();
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (video != null) {
            video.cancel();
            video = null;
        }
    }

    /** Drops the events not yet delivered and stops the running task. */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
        cancelTest();
    }

    /** Ends a cancelled test: its result is stored (code 1) unless the user cancelled. */
    public void cancel(SpeedTestListener.CancelReason reason) {
        if (result != null) {
            result.setResultCode(1);
            store();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("CANCEL_REASON", reason.toInteger());
        post(1, 0, bundle);
    }

    /** Ends the test after its last step: the result is stored and the end event follows. */
    public void abortTest() {
        cancelTest();
        store();
        post(1, 0, null);
    }

    private void store() {
        if (result == null || stored || !userDataEnabled || !config.isStoreToDb()) {
            return;
        }
        result.setEndTimestamp(Clock.now());
        NetworkSnapshot best = NetworkTypeRanker.pickBestNetwork(networks);
        result.setSampleStats(best != null ? best : networks.get(0));
        Location location = getFreshLocation();
        if (location != null) {
            result.setPeakSpeed(location.getLatitude());
            result.setAverageSpeed(location.getLongitude());
        }
        HistoryStore.addResult(result);
        stored = true;
    }

    public WebTestClient createWebViewClient() {
        return new WebTestClient();
    }

    /** The page of the website test: the config's own page, else the first test page on the server. */
    public String getTestUrl() {
        if (!config.getWebCust().isEmpty()) {
            return config.getWebCust();
        }
        return endpoints.getWebsiteEndpoint().getUrl() + "/" + config.getWebPages()[0];
    }

    public String getTaskUrl(SpeedTest.TaskType type) {
        switch (type) {
            case DOWNLOAD:
                return endpoints.getDownlinkEndpoint().getUrl();
            case UPLOAD:
                return endpoints.getUplinkEndpoint().getUrl();
            case PING_HTTP:
                return config.getHttpUrl();
            case PING_ICMP:
                return config.getIcmpUrl();
            default:
                return getTestUrl();
        }
    }

    /** The name (country code) of the server of the task. */
    public String getTaskName(SpeedTest.TaskType type) {
        switch (type) {
            case DOWNLOAD:
                return endpoints.getDownlinkEndpoint().getLabel();
            case UPLOAD:
                return endpoints.getUplinkEndpoint().getLabel();
            case PING_HTTP:
                return endpoints.getPingEndpoint().getLabel();
            case WEBSITE:
                return endpoints.getWebsiteEndpoint().getLabel();
            default:
                return endpoints.getBaseEndpoint().getLabel();
        }
    }

    public Location getFreshLocation() {
        return CoreMediator.getLocation();
    }

    public SpeedTestResult getResult() {
        return result;
    }

    public String getTestUid() {
        return testUid;
    }

    public long getTestStartTime() {
        return testStartTime;
    }

    public long getTimestamp() {
        return testStartTime;
    }

    public ServerInfo getDisclaimer() {
        return disclaimer;
    }

    /** The home router's data; the router is not probed, so there is none. */
    public ServerInfo getRouterInfo() {
        return null;
    }

    public int getStopTime() {
        return (int) stopTime;
    }

    public long getDownloadMainResult() {
        return downloadMain;
    }

    public long getDownloadAverage() {
        return downloadAverage;
    }

    public long getDownload50() {
        return download50;
    }

    public long getUploadMainResult() {
        return uploadMain;
    }

    public long getUploadAverage() {
        return uploadAverage;
    }

    public long getUpload50() {
        return upload50;
    }

    public double getDelayMin() {
        return delayMin;
    }

    public double getDelayAverage() {
        return delayAverage;
    }

    public double getTrimmedDelay() {
        return trimmedDelay;
    }

    public double getPingMin() {
        return pingMin;
    }

    public double getPingAverage() {
        return pingAverage;
    }

    public double getTrimmedPing() {
        return trimmedPing;
    }
}
