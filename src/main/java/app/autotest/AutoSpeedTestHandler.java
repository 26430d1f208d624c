/*
 * Runs one automatic speed test as a chain of engine steps driven from a worker looper. The
 * constructor turns the task's speed-test config into step codes in typeCounts. onStart checks
 * network and battery, takes a wake lock and posts the first step message. Each completion event
 * the engine delivers to onEvent calls runNextTest, which starts the next pending step; for the
 * website step it builds a WebView on the main thread. Engine code 1 ends the run through
 * finishTest, while onCancel marks it finished so no success is reported, and both end in onStop,
 * which detaches the engine and drops queued messages.
 */
package app.autotest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.battery.BatteryStatus;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.speedtest.engine.SpeedTestEngine;
import app.speedtest.engine.SpeedTestEngine.WebTestClient;
import app.speedtest.engine.TestEventListener;
import com.tm.netperform.Logger;

/**
 * Handles the execution of single AutoSpeedTest tasks.
 */
public class AutoSpeedTestHandler implements Handler.Callback, TaskWorkerCallback, TestEventListener {
    /**
     * What step messages carry; handleMessage acts only on this value.
     */
    private static final int MSG_ID_SPEEDTEST_NEXT_STEP = 9999;

    private AutoTask task;
    private Context context;
    private SpeedTestConfig config;

    /**
     * Step code run before any configured step; set to -1 once used so later calls walk typeCounts
     * instead.
     */
    private int pendingIndex;

    private SpeedTestEngine runner;
    private TaskListener listener;
    private final Handler handler;
    private final Handler uiHandler;

    /**
     * Battery percentage below which the run needs a charger; -1 without a config, so any level of
     * 0 or more passes.
     */
    private int batteryThreshold;

    /**
     * Indexed by TaskType ordinal; a non-zero entry is the engine step code still to run for that
     * type, zeroed once started. Slot order (download, upload, HTTP ping, ping, website, video) is
     * the order the steps run.
     */
    private int[] typeCounts = new int[]{0, 0, 0, 0, 0, 0};
    private PowerManager.WakeLock wakeLock;
    /**
     * The two latest instant measures from event 24, written alternately; MIN_VALUE means none
     * yet, and both are reset before each new step.
     */
    private int[] instantMeasures = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int instantIndex = 0;
    /**
     * Lets only the first event 400 after a page load advance the chain.
     */
    private int retryCount;
    /**
     * Set by onCancel so that finishTest skips reporting success and runNextTest starts nothing
     * more.
     */
    private boolean finished;

    /**
     * Initializes the handler including event listeners and state change callbacks
     *
     * @param l       callback on progress and registration handlers
     * @param mTest    the AutoTask requesting
     * @param looper  handling looper for the test steps
     */
    AutoSpeedTestHandler(TaskListener l, AutoTask mTest, Looper looper) {
        task = mTest;
        context = CoreMediator.getContext();
        listener = l;
        // Step messages are handled on the given looper through this class's handleMessage.
        handler = new Handler(looper, this);
        // Main-thread handler, needed because the website step's WebView is built there.
        uiHandler = Executors2.getMainExecutor().getHandler();

        /* need to setup config first, used in SpeedTestEngine */
        config = (mTest != null) ? mTest.speedTest : null;
        batteryThreshold = (config != null) ? config.getBatteryLimit() : -1;

        // The engine is made only after config is read, and it reports back to this object through
        // onEvent.
        runner = SpeedTestEngine.create(context, config);
        runner.setListener(this);

        // Each enabled test writes its engine step code into the slot for its type; disabled ones
        // stay 0 and are skipped. Example: with only download and ping enabled, the array is
        // {2,0,0,4,0,0}, so step 0 runs first, then 2, then 4.
        int len = TaskType.ROSTTypeDownload.ordinal();
        if (config.isDl()) {
            typeCounts[len] = 2;
        }
        len = TaskType.ROSTTypeUpload.ordinal();
        if (config.isUl()) {
            typeCounts[len] = 3;
        }
        len = TaskType.ROSTTypePingHttp.ordinal();
        if (config.isHttPing()) {
            typeCounts[len] = 6;
        }
        len = TaskType.ROSTTypePing.ordinal();
        if (config.isPing()) {
            typeCounts[len] = 4;
        }
        len = TaskType.ROSTTypeWebsite.ordinal();
        if (config.isWeb()) {
            typeCounts[len] = 5;
        }
        len = TaskType.ROSTTypeVideo.ordinal();
        if (config.isVideo()) {
            typeCounts[len] = 8;
        }
        pendingIndex = 0;
    }

    /**
     * @return PASSED if the run conditions are met, otherwise the failure reason
     */
    private TaskResult checkRunCondition() {
        BatteryStatus policy = CoreMediator.getInstance().getPolicy();
        int plugState = policy.getPlugged();
        int batteryLevel = policy.getLevel();

        // No network fails first, whatever the battery; below the threshold only AC, USB or
        // wireless charging lets the run pass. Example: threshold 20 and level 15 unplugged give
        // FAILED_REASON_BATTERY_LEVEL, while the same level on USB gives PASSED.
        if (NetworkHelper.isNetworkConnected()) {
            if (batteryLevel < batteryThreshold) {
                if (plugState == BatteryManager.BATTERY_PLUGGED_AC || plugState == BatteryManager.BATTERY_PLUGGED_USB || plugState == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    return TaskResult.PASSED;
                } else {
                    return TaskResult.FAILED_REASON_BATTERY_LEVEL;
                }
            } else {
                return TaskResult.PASSED;
            }
        } else {
            return TaskResult.FAILED_REASON_RADIO_OFF;
        }
    }

    /**
     * Cleanup on test completion, release any acquired wakelock
     * and unregister listeners
     */
    private void finishTest() {
        // The wake lock is released in every case, including after a cancel.
        releaseWakeLock();
        if (!finished) {
            task.state = TaskStatus.SUCCESS;
            if (listener != null) {
                listener.onTaskFinished(task);
            }
        }
        // Detaches the engine and drops pending step messages after any report.
        onStop();
    }

    /**
     * Advance to the next step of the Speedtest procedure
     * download -> upload -> ping etc.
     */
    private void runNextTest() {
        if (finished) return;
        // The first call runs step code pendingIndex (0) once; each later call starts the next
        // configured type in ordinal order.
        if (pendingIndex >= 0) {
            runner.runStep(pendingIndex);
            pendingIndex = -1;
        } else {
            // Instant measures belong to the step just finished, so they are cleared before the
            // next one starts.
            instantMeasures[0] = Integer.MIN_VALUE;
            instantMeasures[1] = Integer.MIN_VALUE;
            instantIndex = 0;
            int result;
            for (int i = 0; i < typeCounts.length; i++) {
                if (typeCounts[i] > 0) {
                    result = typeCounts[i];
                    // Zeroed before starting, so each type runs at most once even if done events
                    // repeat.
                    typeCounts[i] = 0;
                    if (NetworkHelper.isNetworkConnected()) {
                        // Records the ordinal of the type being started in task.retries, then
                        // reports progress.
                        task.retries = i;
                        if (listener != null) {
                            listener.onTaskProgress(task);
                        }
                        // Step code 5 is the website test, which needs a WebView on the main
                        // thread; loadWebPage calls runStep(5) itself there.
                        if (result == 5) {
                            loadWebPage();
                        } else {
                            runner.runStep(result);
                        }
                    } else {
                        // Losing the network between steps cancels the whole run instead of
                        // skipping one step.
                        onCancel();
                    }
                    return;
                }
            }
            // No configured step remains, so the engine is told to end the test.
            runner.abortTest();
        }
    }

    /**
     * Configures, loads in a View and starts the test
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage() {
        // A WebView must be created and used on the main thread, so the whole setup is posted
        // there.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout parent = new RelativeLayout(context);
                    WebView view = new WebView(context);
                    parent.addView(view);
                    WebTestClient wt = runner.createWebViewClient();
                    view.setOnTouchListener(null);
                    view.setWebViewClient(wt);
                    view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    view.clearCache(true);
                    // The step starts before the page loads; JavaScript is turned on only when the
                    // engine then has a result and the config allows it.
                    runner.runStep(5);
                    if (runner.getResult() != null) {
                        if (config.isWebJsEnable()) {
                            view.getSettings().setJavaScriptEnabled(true);
                        }
                    }
                    // Reset so that the first event 400 from this load advances the chain.
                    retryCount = 0;
                    view.loadUrl(runner.getTestUrl());
                } catch (Throwable e) {
                    CoreMediator.logThrowable(e);
                    // A failed page setup moves on to the next step through the worker looper
                    // instead of stalling the run.
                    if (runner != null) {
                        handler.sendEmptyMessage(MSG_ID_SPEEDTEST_NEXT_STEP);
                    } else {
                        releaseWakeLock();
                    }
                }
            }
        });
    }

    private void onEventVideoDone() {
        runNextTest();
    }

    /**
     * Advances only on the first event after the page load was started
     */
    private void onEventRetry() {
        // Later 400 events are ignored until loadWebPage resets the counter.
        if (retryCount == 0) {
            retryCount++;
            runNextTest();
        }
    }

    private void onEventDownloadDone() {
        runNextTest();
    }

    private void onEventPingDone() {
        runNextTest();
    }

    private void onEventUploadDone() {
        runNextTest();
    }

    private void onEventPingHttpDone() {
        runNextTest();
    }

    /**
     * Acquire wakelock for the test run
     */
    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        try {
            // Any lock already held is released first, so a repeated start holds only one.
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = DeviceInfo.getPowerProvider().newWakeLock(805306394, "AutoSpeedTest Wakelock");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Release wakelock once the test run completed
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Cleared even when no lock was held, so a second release does nothing.
            wakeLock = null;
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /*
     * Runs the next test step when the step message arrives.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == MSG_ID_SPEEDTEST_NEXT_STEP) {
                runNextTest();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Stops the test and releases system resources used by the task
     */
    @Override
    public void onStop() {
        if (runner != null) {
            runner.clearListener();
            runner.unregisterNetworkListener();
            runner.cancelPending();
            runner = null;
        }
        // Drops queued step messages so that nothing runs after the stop.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels the test without waiting for timer(s).
     */
    @Override
    public void onCancel() {
        // Set first, so a finishTest reached during the cancel reports no success.
        finished = true;
        releaseWakeLock();
        try {
            if (runner != null) {
                runner.cancelTest();
                runner.abortTest();
            }
            onStop();
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * starts the speedtest
     */
    @Override
    public void onStart() {
        Logger.log("RO.AutoTest.SpeedTest", "start speedtest");
        TaskResult checkRunCondition = checkRunCondition();
        // A failed check is reported through onTaskAborted with the reason in task.result. With a
        // null task nothing is reported.
        if (checkRunCondition != TaskResult.PASSED) {
            if (task != null) {
                task.state = TaskStatus.RUN_CONDITION_FAILED;
                task.result = checkRunCondition;
                if (listener != null) {
                    listener.onTaskAborted(task);
                }
                onCancel();
            }
            return;
        }
        finished = false;
        acquireWakeLock();
        runner.registerNetworkListener();
        // The first step is posted rather than run directly, so it executes on the worker looper.
        handler.sendEmptyMessage(MSG_ID_SPEEDTEST_NEXT_STEP);
        if (listener != null) {
            listener.onTaskStarted(task);
        }
        Logger.log("RO.AutoTest.SpeedTest", "speedtest started");
    }

    private static TaskType typeForCode(int code) {
        // Bounds are exclusive except 403, so codes 300 and 312 map to null. Example: 205 gives
        // upload, 312 gives null and 403 gives website.
        if (100 < code && code < 200) {
            return TaskType.ROSTTypeDownload;
        } else if (200 < code && code < 300) {
            return TaskType.ROSTTypeUpload;
        } else if (300 < code && code < 312) {
            return TaskType.ROSTTypePing;
        } else if (312 < code && code < 400) {
            return TaskType.ROSTTypePingHttp;
        } else if (400 < code && code <= 403) {
            return TaskType.ROSTTypeWebsite;
        } else {
            return null;
        }
    }

    @Override
    public void onEvent(int code, int id, Bundle b) {
        switch (code) {
            case 24: {
                // Event 24 carries an instant measure; values fill slots 0 and 1 in turn, so a
                // third value overwrites the first.
                instantMeasures[instantIndex] = b.getInt("INSTANT_MEASURE", 0);
                instantIndex = (instantIndex + 1) % 2;
                break;
            }
            // Each step-done code, and also 1000, leads to runNextTest; code 400 goes through the
            // page-load guard first.
            case 102:
                onEventDownloadDone();
                break;
            case 202:
                onEventUploadDone();
                break;
            case 300:
                onEventPingDone();
                break;
            case 312:
                onEventPingHttpDone();
                break;
            case 400: {
                onEventRetry();
                break;
            }
            case 709:
                onEventVideoDone();
                break;
            case 1000:
                runNextTest();
                break;
        }
        // Codes 501 to 507 stop here, before the end-of-test check.
        if (code >= 501 && code <= 507) {
            return;
        }
        // Code 1 ends the run: network updates stop and finishTest reports success unless the run
        // was cancelled.
        if (code == 1) {
            runner.unregisterNetworkListener();
            finishTest();
            return;
        }
        typeForCode(code);
    }

    /**
     * Constant order matters: the ordinals index typeCounts and set the order the steps run.
     */
    public enum TaskType {
        ROSTTypeDownload, ROSTTypeUpload, ROSTTypePingHttp, ROSTTypePing, ROSTTypeWebsite, ROSTTypeVideo}
}
