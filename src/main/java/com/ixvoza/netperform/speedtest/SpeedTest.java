package com.ixvoza.netperform.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.cell.CellLocationInfo;
import app.core.CoreMediator;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.net.NetworkTypes;
import app.speedtest.engine.SpeedTestCallback;
import app.speedtest.engine.SpeedTestConfig;
import app.speedtest.engine.SpeedTestEngine;
import app.speedtest.engine.TestEventListener;

import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.speedtest.result.DataTransferResult;
import com.ixvoza.netperform.speedtest.result.PingResult;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.ixvoza.netperform.speedtest.result.WebsiteResult;

/**
 * <p>This class represents a speed test of five different types (download, upload, HTTP ping,
 * ICMP ping, website) and can be configured to either run one or several tests in one run.</p>
 *
 * <p>Configuration of the SpeedTest is done through the {@link SpeedTestBuilder}, which can be
 * used to instantiate a new SpeedTest object.</p>
 *
 * <p>After SpeedTest initialization, a measurement is started through
 * {@link SpeedTest#startSpeedtest()}. Throughput results will be reported to the methods in the
 * provided callback object. After the test has finished, the
 * {@link SpeedTestListener#onSpeedtestDidFinish(String)} method is called. The SpeedTest can
 * only be used for one test at a time, a new SpeedTest must be initialized for consecutive tests.</p>
 *
 * <p>A running test can be canceled through {@link SpeedTest#cancelSpeedtest()}.</p>
 */
public class SpeedTest extends PerformanceTest {
    private DataTransferResult downloadResult;
    private PingResult pingHttpResult;
    private DataTransferResult uploadResult;
    private WebsiteResult websiteResult;
    private PingResult pingIcmpResult;
    private Location location;

    private final SpeedTestEngine engine;

    private final TestEventListener measureCallback;
    private SpeedTestListener speedTestListener;

    /**
     * Index i here matches pendingTasks[i]. The first four entries follow TaskType ordinal order,
     * which the constructor relies on. WEBSITE has no slot and is tracked by webViewLoadId.
     */
    private TaskType[] taskOrder = new TaskType[]{
            TaskType.DOWNLOAD,
            TaskType.UPLOAD,
            TaskType.PING_HTTP,
            TaskType.PING_ICMP,
            TaskType.WEBSITE
    };

    private int webViewLoadId;
    /**
     * Engine step per task slot; 0 means not pending. Set in the constructor and cleared once the
     * step is started.
     */
    private int[] pendingTasks = { 0, 0, 0, 0 };
    /**
     * Starts at 0, so the first runNextTask runs engine step 0 and then sets -1. Every later call
     * goes to the task queue instead.
     */
    private int pendingRetry;
    private int retryCount;

    private SpeedTestEnvironment startEnvironment;

    private int errorCode;

    /**
     * Two-slot ring with MIN_VALUE meaning no reading. The first INSTANT_MEASURE goes to slot 0
     * (start environment), the next to slot 1 (end), then it wraps.
     */
    private int[] instantMeasures = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int instantIndex = 0;

    private void onPingHttpFinished() {
        pingHttpResult = new PingResult();
        fillResult(pingHttpResult);

        pingHttpResult.setMinDelayMillis(engine.getDelayMin());
        pingHttpResult.setAverageDelayMillis(engine.getDelayAverage());
        pingHttpResult.setAverageDelayBest3of5Millis(engine.getTrimmedDelay());

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestTaskDidFinish(TaskType.PING_HTTP, pingHttpResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.PING_HTTP, pingHttpResult);
        }

        runNextTask();
    }

    private void onPingIcmpFinished() {
        pingIcmpResult = new PingResult();
        fillResult(pingIcmpResult);

        pingIcmpResult.setMinDelayMillis(engine.getPingMin());
        pingIcmpResult.setAverageDelayMillis(engine.getPingAverage());
        pingIcmpResult.setAverageDelayBest3of5Millis(engine.getTrimmedPing());

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestTaskDidFinish(TaskType.PING_ICMP, pingIcmpResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.PING_ICMP, pingIcmpResult);

            if (engine.getRouterInfo() != null && speedTestListener instanceof SpeedTestCallback) {
                ((SpeedTestCallback) speedTestListener).onInfo(engine.getRouterInfo());
            }
        }

        runNextTask();
    }

    private int websiteAttempts;

    /**
     * The counter is reset to 0 only in startWebsiteTest, so repeated engine reports for one load
     * advance the chain once.
     */
    private void onWebsiteFinished() {
        // only the first report of the website test produces a result
        if (websiteAttempts == 0) {
            websiteAttempts += 1;
            websiteResult = new WebsiteResult();
            fillResult(websiteResult);
            websiteResult.setDelay(engine.getStopTime());

            if (speedTestListener != null) {
                final WebView webView = speedTestListener.getWebView();
                // After the first report, the test client is detached from the listener's view.
                if (webView != null)
                    webView.setWebViewClient(null);
                speedTestListener.onSpeedtestTaskDidFinish(TaskType.WEBSITE, websiteResult);
                logEvent("onSpeedtestTaskDidFinish", TaskType.WEBSITE, websiteResult);
            }
            runNextTask();
        }
    }

    /**
     * retryCount is cleared after the step starts, so the next runNextTask falls through to
     * finishing instead of starting it again.
     */
    private void startRetry() {
        engine.runStep(retryCount);
        retryCount = 0;

        if (speedTestListener instanceof SpeedTestCallback) {
            ((SpeedTestCallback) speedTestListener).onTestFinished();
        }
    }

    private void onLimitReached() {
        if (speedTestListener instanceof SpeedTestCallback) {
            ((SpeedTestCallback) speedTestListener).onTestStarted();
        }

        runNextTask();
    }

    private void reportBestServer() {
        if (speedTestListener instanceof SpeedTestCallback) {
            if (engine.getDisclaimer() != null)
                ((SpeedTestCallback) speedTestListener).onInfo(engine.getDisclaimer());
        }
    }

    /**
     * <p>Requests to cancel a running test.</p>
     */
    public void cancelSpeedtest() {
        ApiLogger.log("ROSpeedTest", "cancelSpeedtest", ApiLogger.now());
        cancel();
    }

    /**
     * <p>Returns result of download test.</p>
     *
     * @return Download test results
     */
    public DataTransferResult getDLResult() {
        // Each getter returns null while remotely disabled, even when a result exists.
        if (NetPerformContext.isDisabledRemotely())
            return null;

        return downloadResult;
    }

    /**
     * <p>Returns result of HTTP ping test.</p>
     *
     * @return HTTP ping test results
     */
    public PingResult getHttpPingResult() {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        return pingHttpResult;
    }

    /**
     * <p>Returns location measured for this speedtest.</p>
     * @return Location measured for this speedtest.
     */
    public Location getLocation() {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        return location;
    }

    /**
     * <p>Returns result of ICMP ping test.</p>
     *
     * @return ICMP ping test results
     */
    public PingResult getPingResult() {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        return pingIcmpResult;
    }

    /**
     * <p>Returns ISOCountryCode of requested test type server.<p/>
     *
     * @return ISOCountryCode for test type server
     */
    public String getSpeedtestServerIsoCountryCode(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        if (engine != null)
        {
            return engine.getTaskName(taskType);
        } else {
            return null;
        }
    }

    /**
     * <p>Returns HTTP URL for download test.</p>
     *
     * @return URL for download test
     * @deprecated Use getSpeedtestServerURL(TaskType(DOWNLOAD)) instead.
     */
    @Deprecated
    public String getSpeedtestServerURL() {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        if (engine != null) {
            return engine.getTaskUrl(TaskType.DOWNLOAD);
        } else {
            return null;
        }
    }

    /**
     * Returns the timestamp of when the speed test was started.
     * @return Timestamp of when the speed test was started.
     */
    public Long getTimestamp() {
        // Returns null instead of throwing when the engine or its result is not there.
        return (NetPerformContext.isDisabledRemotely() || engine == null || engine.getResult() == null) ? null : engine.getResult().getStartTime();
    }

    /**
     * <p>Returns result of upload test.</p>
     *
     * @return Upload test results
     */
    public DataTransferResult getULResult() {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        return uploadResult;
    }

    /**
     * <p>Returns unique speedtest identifier.</p>
     *
     * @return Unique identifier for this test
     */
    public String getUniqueSpeedTestId() {
        if (NetPerformContext.isDisabledRemotely())
            return null;
        return engine != null ? engine.getTestUid() : null;
    }

    /**
     * <p>Returns result of website test.</p>
     *
     * @return Website test result
     */
    public WebsiteResult getWebResult() {
        if (NetPerformContext.isDisabledRemotely())
            return null;
        return websiteResult;
    }

    /**
     * <p>Starts a test with the configuration provided by the associated SpeedTestBuilder.</p>
     *
     * <p>A completely finished test will result in this sequence of callbacks:
     *    <ul>
     *     <li>{@link SpeedTestListener#onSpeedtestDidStart(String)}</li>
     *     <li>{@link SpeedTestListener#onSpeedtestTaskDidStart(TaskType)}</li>
     *     <li>{@link SpeedTestListener#onSpeedtestTask(TaskType, double, long)}</li>
     *     <li>{@link SpeedTestListener#onSpeedtestTaskDidFinish(TaskType, TaskResult)}</li>
     *     <li>{@link SpeedTestListener#onSpeedtestDidFinish(String)}</li>
     *    </ul>
     * </p>
     *
     * <p>When during the test an error occurs or the test is canceled, instead of
     * {@link SpeedTestListener#onSpeedtestDidFinish(String)} the SpeedTest will call
     * {@link SpeedTestListener#onSpeedtestDidCancel(String, SpeedTestListener.CancelReason)} with the associated reason.</p>
     * @see SpeedTestListener#onSpeedtestDidCancel(String, SpeedTestListener.CancelReason)
     *
     * <p>Should it occur that the SpeedTest was not able to run at all (e.g. because a user setting
     * is in effect that prevents data collection), the SpeedTest will instead call
     * {@link SpeedTestListener#onSpeedTestDidNotStart(SpeedTestListener.SkipReason)} debrief you about the cause of this failure.</p>
     * @see SpeedTestListener#onSpeedTestDidNotStart(SpeedTestListener.SkipReason)
     *
     * @return True when the test started, false otherwise
     */
    public boolean startSpeedtest() {
        // The call is logged in finally, so it is recorded even when start() throws.
        long startTime = ApiLogger.now();

        try{
            return start();
        } finally {
            ApiLogger.log("ROSpeedTest", "startSpeedtest", startTime, ApiLogger.now());
        }
    }

    /**
     * SpeedTest
     * @param context Context object.
     * @param listener SpeedTestListener callback.
     * @param config SpeedTestConfig instance.
     * @throws NetPerformException  When the enclosed parent NetPerformContext object is not initialized.
     */
    SpeedTest(Context context, SpeedTestListener listener, SpeedTestConfig config) throws NetPerformException {
        super(context, config);

        this.speedTestListener = listener;
        this.config = config;

        // The engine gets this test's event log, so engine entries and logEvent entries share one
        // buffer.
        engine = SpeedTestEngine.create(context, config, getEventLog());
        engine.setListener(measureCallback = new TestEventListener() {
            @Override
            public void onEvent(int what, int arg1, Bundle data) {
                // Every event goes to onTaskProgress first, whether or not the switch below
                // handles it.
                onTaskProgress(what, arg1, data);
                switch (what) {
                    case 0:
                        if (speedTestListener != null) {
                            speedTestListener.onSpeedtestDidStart(Long.toString(engine.getTestStartTime()));
                            logEvent("onSpeedtestDidStart", engine.getTestStartTime());
                        }
                        runNextTask();
                        break;
                    case 1:
                        onTestEnded(data);
                        break;

                    case 24:
                        if (data.containsKey("INSTANT_MEASURE")) {
                            instantMeasures[instantIndex] = data.getInt("INSTANT_MEASURE", 0);
                            // Alternates 0, 1, 0, 1 across readings.
                            instantIndex = (instantIndex + 1) % 2;
                        }
                        break;
                    case 2000:
                        reportBestServer();
                        break;

                    case 1003:
                        onSkipped(SpeedTestListener.SkipReason.IN_ROAMING);
                        break;

                    case 1002:
                        onSkipped(SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE);
                        break;

                    case 202:
                    case 203:
                        onUploadFinished(what);
                        break;

                    case 102:
                    case 103:
                        onDownloadFinished(what);
                        break;

                    case 602:
                        onLimitReached();
                        break;

                    case 1000:
                        if (speedTestListener != null) {
                            speedTestListener.onSpeedtestServerRequestDidFinish();
                            logEvent("onSpeedtestServerRequestDidFinish");
                        }
                        break;

                    case 1001:
                        if (speedTestListener != null) {
                            speedTestListener.onSpeedtestServerRequestDidStart();
                            logEvent("onSpeedtestServerRequestDidStart");
                        }
                        break;
                    case 400:
                        onWebsiteFinished();
                        break;
                    case 312:
                        onPingHttpFinished();
                        break;
                    case 300:
                        onPingIcmpFinished();
                        break;
                }

                // Any code from 501 to 509 marks results filled afterwards as invalid. It is
                // cleared only when runNextTask starts the next step.
                if (what >= 501 && what <= 509) {
                    errorCode = what;
                }
            }
        });

        if (config.isDl()) {
            // Nonzero values are the engine step numbers for each slot, indexed by ordinal; a
            // disabled task keeps 0 and is skipped. Only this constructor fills the slots, so
            // changing the config after build schedules nothing new.
            pendingTasks[TaskType.DOWNLOAD.ordinal()] = 2;
        }

        if (config.isUl()) {
            pendingTasks[TaskType.UPLOAD.ordinal()] = 3;
        }

        if (config.isHttPing()) {
            pendingTasks[TaskType.PING_HTTP.ordinal()] = 6;
        }

        if (config.isPing()) {
            pendingTasks[TaskType.PING_ICMP.ordinal()] = 4;
        }

        pendingRetry = 0;

        // Website step number, or 0 when the web test is off.
        webViewLoadId = config.isWeb() ? 5 : 0;

        // Step run last, after all tasks, only when feedback is on.
        retryCount = config.isFeedback() ? 10 : 0;
    }

    private SpeedTestEnvironment captureEnvironment() {
        SpeedTestEnvironment environment = new SpeedTestEnvironment();

        environment.wifiConnected = NetworkHelper.isWifiConnected();

        try {
            TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();

            String operatorCode = telephony.getNetworkOperator();
            // Falls back to the SIM operator code when the first value is null or shorter than
            // three characters. If both are null, the exception is swallowed below and mcc/mnc stay
            // unset.
            if (operatorCode == null || operatorCode.length() < 3)
                operatorCode = telephony.getSimOperator();

            int len = operatorCode.length();
            if (len >= 3) {
                // For example, "123456789012345" gives mcc "123" and mnc "456789012345". A
                // three-character value sets mcc only.
                environment.mcc = operatorCode.substring(0, 3);

                if (len > 3)
                    environment.mnc = operatorCode.substring(3);
            }

            CellLocationInfo location = CoreMediator.getLocationData(telephony);
            CellLocation cellLocation = location.getCellLocation();

            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;

                // Keeps the low 16 bits, so 0x1A2B3C becomes 0x2B3C, i.e. 11068.
                int cellid = gsmCellLocation.getCid() & 0xffff;
                environment.cid = String.valueOf(cellid);
                environment.lac = String.valueOf(gsmCellLocation.getLac());
            }

            environment.networkType = NetworkTypes.RadioType.fromValue(location.getRadioTypeCode());
        } catch (Exception ignored) {

        }

        // Location is overwritten on every capture, so getLocation reflects the most recent one.
        this.location = engine.getFreshLocation();

        return environment;
    }

    /**
     * The client is attached before the load starts, so the engine sees the page load.
     * webViewLoadId is zeroed so runNextTask does not pick the website test again.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startWebsiteTest() {
        WebView webView = null;

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestTaskDidStart(TaskType.WEBSITE);
            webView = speedTestListener.getWebView();
        }

        if (webView != null) {
            final SpeedTestEngine.WebTestClient webTestClient = engine.createWebViewClient();

            webView.setWebViewClient(webTestClient);
            webView.setOnTouchListener(null);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webView.clearCache(true);

            if (config.isWebJsEnable())
                webView.getSettings().setJavaScriptEnabled(true);

            engine.runStep(webViewLoadId);
            webViewLoadId = 0;
            websiteAttempts = 0;

            try {
                webTestClient.startTimeouts();
                webView.loadUrl(engine.getTestUrl());
            } catch (Exception ex) {
                CoreMediator.logException(ex);
            }
        } else {
            // With no view, errorCode 508 marks the result invalid, and onWebsiteFinished is
            // called directly so the chain still advances.
            reportMissingWebView();
            webViewLoadId = 0;
            websiteAttempts = 0;
            onWebsiteFinished();
        }
    }

    private void reportMissingWebView() {
        errorCode = 508;

        NullPointerException wve = new NullPointerException("WebView is null");
        Log.e("ROSpeedTest", "ROSpeedTestListener#getWebView returns null!", wve);
        CoreMediator.logException(wve);
    }

    @Override
    protected void runNextTask() {
        super.runNextTask();

        // Only the first call after construction takes this branch. Later calls run tasks in the
        // fixed order below.
        if (pendingRetry >= 0) {
            if (NetworkHelper.isNetworkConnected()) {
                engine.runStep(pendingRetry);
            } else {
                onSkipped(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }

            pendingRetry = -1;
        } else {
            // Error and instant-measure state are reset, and the start environment captured,
            // before each step, so each result describes its own task.
            errorCode = 0;

            instantMeasures[0] = Integer.MIN_VALUE;
            instantMeasures[1] = Integer.MIN_VALUE;
            instantIndex = 0;

            startEnvironment = captureEnvironment();

            for (int i = 0; i < pendingTasks.length; ++i) {
                int restart = pendingTasks[i];

                if (restart > 0) {
                    pendingTasks[i] = 0;

                    if (NetworkHelper.isNetworkConnected()) {
                        if (speedTestListener != null) {
                            speedTestListener.onSpeedtestTaskDidStart(taskOrder[i]);
                            logEvent("onSpeedtestTaskDidStart", taskOrder[i].toString());
                        }

                        engine.runStep(restart);
                    } else {
                        cancelWith(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
                    }

                    // At most one task is started per call. The engine's finish event calls back
                    // into runNextTask for the next one.
                    return;
                }
            }

            // After the four slots, the website test runs, then the retry step, then the test
            // finishes. A disconnected network cancels the whole test at any stage.
            if (webViewLoadId > 0) {
                if (NetworkHelper.isNetworkConnected()) {
                    startWebsiteTest();
                } else {
                    cancelWith(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
                }
            } else if (retryCount > 0) {
                if (NetworkHelper.isNetworkConnected()) {
                    startRetry();
                } else {
                    cancelWith(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
                }
            } else {
                // abortTest runs only on the first call that reaches the end.
                if (!finished)
                    engine.abortTest();

                finished = true;
            }
        }
    }

    @Override
    protected boolean start() {
        if (super.start()) {
            // The network listener is registered only once preconditions pass. cancelWith and
            // onTestEnded unregister it.
            engine.registerNetworkListener();
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>Returns HTTP URL for requested test type.</p>
     *
     * @param taskType Task type (e.g. Download test type)
     * @return URL for test type
     */
    public String getSpeedtestServerURL(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely())
            return null;

        if (engine != null) {
            return engine.getTaskUrl(taskType);
        } else {
            return null;
        }
    }

    private void onUploadFinished(int what) {
        uploadResult = new DataTransferResult();
        fillResult(uploadResult);

        uploadResult.setThroughput(engine.getUploadMainResult());
        uploadResult.setThroughputAverage(engine.getUploadAverage());
        uploadResult.setThroughputBest50(engine.getUpload50());

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestTaskDidFinish(TaskType.UPLOAD, uploadResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.UPLOAD, uploadResult);
        }

        // When the engine reports 203 and the config skip flag is set, the chain is not advanced
        // here.
        if (what != 203 || !config.isSkip())
            runNextTask();
    }

    @Override
    protected void cancel() {
        cancelWith(SpeedTestListener.CancelReason.CANCELED_BY_USER);
    }

    @Override
    protected void onSkipped(SpeedTestListener.SkipReason reason) {
        if (speedTestListener != null) {
            speedTestListener.onSpeedTestDidNotStart(reason);
            logEvent("onSpeedTestDidNotStart", reason);
        }
    }

    private void cancelWith(SpeedTestListener.CancelReason reason) {
        // Sets cancelled, so any result filled afterwards is invalid.
        super.cancel();
        // False only for a user cancel.
        engine.userDataEnabled = reason != SpeedTestListener.CancelReason.CANCELED_BY_USER;
        engine.cancelTest();
        engine.unregisterNetworkListener();

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestDidCancel(Long.toString(engine.getTestStartTime()), reason);
            logEvent("onSpeedtestDidCancel", engine.getTestStartTime(), reason.name());
        }

        // Dropping the listener stops every later callback, since each callback site checks for
        // null.
        speedTestListener = null;

        // Without permissions this returns early, so engine.cancel is not called and finished is
        // left unchanged.
        if (!hasPermissions())
            return;

        if (!finished) {
            engine.cancel(reason);
        }

        finished = true;
    }

    private static TaskType taskTypeForCode(int code) {
        // Bounds matter: 102 gives DOWNLOAD and 312 gives PING_HTTP, but 300 and 400 give null.
        // The ICMP and website completion events therefore produce no progress callback.
        if (100 < code && code < 200)
            return TaskType.DOWNLOAD;
        else if (200 < code && code < 300)
            return TaskType.UPLOAD;
        else if (300 < code && code < 310)
            return TaskType.PING_ICMP;
        else if (310 < code && code <= 312)
            return TaskType.PING_HTTP;
        else if (400 < code && code <= 403)
            return TaskType.WEBSITE;
        else return null;
    }

    private void fillResult(TaskResult result) {
        result.setEnvironmentStart(startEnvironment);
        // The end environment is captured now, while the start environment comes from runNextTask.
        result.setEnvironmentEnd(captureEnvironment());

        result.getEnvironmentStart().setInstantMeasure(instantMeasures[0]);
        result.getEnvironmentEnd().setInstantMeasure(instantMeasures[1]);

        result.setTimestamp(engine.getTimestamp());

        // Valid only when the test was not cancelled and no error code from 501 to 509 was
        // recorded.
        result.setValid(!cancelled && errorCode <= 0);
    }

    private void onTaskProgress(int what, double percent, Bundle data) {
        TaskType taskType = taskTypeForCode(what);

        if (taskType != null && speedTestListener != null) {
            long measure = 0;
            if (taskType == TaskType.DOWNLOAD || taskType == TaskType.UPLOAD)
                measure = data.getLong("AVERAGE_MEASURE", 0);
            else
                measure = data.getLong("INSTANT_MEASURE", 0);

            // arg1 is a percentage; 45 is reported as 0.45. Download and upload report the average
            // measure, other tasks the instant one, and a missing key gives 0.
            speedTestListener.onSpeedtestTask(taskType, percent / 100.0, measure);
            logEvent("onSpeedtestTask", taskType, percent / 100.0, measure);

            if (speedTestListener instanceof SpeedTestCallback) {
                SpeedTestEngine.SpeedValues values = new SpeedTestEngine.SpeedValues();
                values.averageValue = data.getLong("AVERAGE_MEASURE", 0);
                values.instantValue = data.getLong("INSTANT_MEASURE", 0);
                ((SpeedTestCallback) speedTestListener).onTaskProgress(taskType, percent / 100.0, values);
            }
        }
    }

    private void onDownloadFinished(int what) {
        downloadResult = new DataTransferResult();
        fillResult(downloadResult);

        downloadResult.setThroughput(engine.getDownloadMainResult());
        downloadResult.setThroughputAverage(engine.getDownloadAverage());
        downloadResult.setThroughputBest50(engine.getDownload50());

        if (speedTestListener != null) {
            speedTestListener.onSpeedtestTaskDidFinish(TaskType.DOWNLOAD, downloadResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.DOWNLOAD + " " + downloadResult.toString());
        }

        // When the engine reports 103 and the config skip flag is set, the chain is not advanced
        // here.
        if (what != 103 || !config.isSkip())
            runNextTask();
    }

    private void onTestEnded(Bundle data) {
        engine.unregisterNetworkListener();

        // A CANCEL_REASON in the bundle turns the end into a cancel callback instead of a finish.
        SpeedTestListener theListener = speedTestListener;
        if (theListener != null) {
            String startTimestamp = Long.toString(engine.getTestStartTime());

            if (data.containsKey("CANCEL_REASON")) {
                SpeedTestListener.CancelReason cancelReason = SpeedTestListener.CancelReason.fromInteger(data.getInt("CANCEL_REASON"));
                theListener.onSpeedtestDidCancel(startTimestamp, cancelReason);
                logEvent("onSpeedtestDidCancel", startTimestamp, cancelReason);
            } else {
                theListener.onSpeedtestDidFinish(startTimestamp);
                logEvent("onSpeedtestDidFinish", startTimestamp);
            }
        }

        // Detached from the engine, with the listener dropped, so no callback follows the end of
        // the test.
        engine.clearListener();
        speedTestListener = null;
    }

    /**
     * Defines types of tests this SpeedTest instance can run.
     * <ul>
     *     <li><code>UPLOAD</code></li>
     *     <li><code>DOWNLOAD</code></li>
     *     <li><code>PING_ICMP</code></li>
     *     <li><code>PING_HTTP</code></li>
     *     <li><code>WEBSITE</code></li>
     * </ul>
     */
    public enum TaskType {
        /**
         * Test type for measurement of download speed.
         */
        DOWNLOAD,
        /**
         * Test type for measurement of upload speed.
         */
        UPLOAD,
        /**
         * TaskType to represent HTTP ping.
         */
        PING_HTTP,
        /**
         * TaskType to represent ICMP ping.
         */
        PING_ICMP,
        /**
         * TaskType for website test
         */
        WEBSITE
    }
}
