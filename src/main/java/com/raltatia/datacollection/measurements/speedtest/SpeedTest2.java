/*
 * Runs a speed test as a measurement by queuing a start step, a download step and an upload step,
 * then chaining them through the SpeedTestCallback methods below. start launches the first step,
 * and each onTestComplete advances the SpeedTestState and starts the next queued step until the
 * queue is empty; then finish() runs and listeners are told. The callbacks are synchronized on
 * this controller and share the state, steps and currentResult fields. updateReliability compares
 * the live network against the one recorded in currentResult at start and writes a reliability
 * code for each phase.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.net.ConnectivityManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.connectivity.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.download.DownloadTest;
import com.raltatia.datacollection.measurements.speedtest.upload.UploadSampleStore;
import com.raltatia.datacollection.measurements.speedtest.upload.UploadStep;
import com.raltatia.datacollection.measurements.events.ResultStore;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;
import com.raltatia.datacollection.network.NetworkStateDetector;
import com.raltatia.datacollection.network.NetworkTypeMapper;
import com.raltatia.datacollection.network.PollerController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speed test controller
 */
public class SpeedTest2 extends Measurement implements SpeedTestStep.SpeedTestCallback, DataProvider {

    /**
     * A copy-on-write list, so the onFinished loops can iterate while listeners are added or
     * removed from other threads without a ConcurrentModificationException.
     */
    public final List<SpeedTestListener2> listeners = new CopyOnWriteArrayList<>();
    /**
     * Source of the connection type and cell network type; it is read at construction, in start,
     * in isEnabled and in every updateReliability call, so it must be non-null.
     */
    public final NetworkInfoProvider networkMonitor;

    /**
     * The four sizes and two thread counts are copied in by applyConfig; start chooses the manual
     * or auto size per run.
     */
    public int manualUploadSize;
    public int autoUploadSize;
    public int manualDownloadSize;
    public int autoDownloadSize;

    public int downloadThreadCount;
    public int uploadThreadCount;

    // Steps still to run, in order: latency, download, upload
    public ArrayList<SpeedTestStep> steps = new ArrayList<>();

    /**
     * Volatile because it is read from other threads without the controller's lock.
     */
    public volatile SpeedTestState state = SpeedTestState.NOT_STARTED;

    /**
     * Static, so one flag is shared by every instance. start clears it, onTestProgress drops the
     * remaining steps when it is set, and onTestComplete ignores completions while it is set.
     */
    public static boolean cancelled;
    public SpeedMeasurementResult currentResult;
    /**
     * Both stores are created once in the constructor and passed to every download or upload step,
     * so they persist across runs.
     */
    public transient ResultStore downloadStats;
    public transient ResultStore uploadStats;
    /**
     * May be null when built by the no-arg constructor; the value is passed unchanged to the
     * download and upload steps.
     */
    public transient PollerController connectionInfo;
    public transient NetworkStateDetector locationInfo;
    public transient SpeedTestConfig configuration;

    /**
     * Default no-op listener, so next is non-null unless assigned null later; the constructor
     * replaces it only when a listener is given.
     */
    public SpeedTestProgressListener next = new SpeedTestProgressListener() {
        @Override
        public void onProgress(SpeedMeasurementResult speedMeasurementResult, SpeedTestState speedTestState) {}
    };

    public SpeedTest2() {
        // Uses a NetworkInfoProvider on the app context; the null configuration is loaded from
        // ConfigurationManager, and the poller and detector stay null.
        this(null, new NetworkInfoProvider(AppContextHolder.context, SubscriptionTelephonyProvider.Holder.INSTANCE), null, null, null);
    }

    public SpeedTest2(SpeedTestProgressListener listener, NetworkInfoProvider connection,
                      SpeedTestConfig configuration, PollerController connectionInfo, NetworkStateDetector locationInfo) {

        if (configuration == null) {
            configuration = SpeedTestConfig.fromConfig(ConfigurationManager.getInstance().getConfig());
        }

        this.configuration = configuration;

        if (listener != null)
            this.next = listener;

        networkMonitor = connection;
        // An initial result so getResult has a value before start; start replaces it with one
        // taken at run time.
        currentResult = new SpeedMeasurementResult(connection.getConnectionType(), networkMonitor.getCellNetworkType());
        downloadStats = new ResultStore();
        uploadStats = new ResultStore();

        this.connectionInfo = connectionInfo;
        this.locationInfo = locationInfo;

        // Copies sizes and thread counts into fields, so later changes to the configuration object
        // do not reach them.
        applyConfig(configuration);
    }

    @Override
    public void start(MeasurementContext context) {
        // The static flag is cleared first, so the new run's callbacks are not dropped by a cancel
        // left over from an earlier run.
        cancelled = false;
        SpeedTestState.reset();
        state = SpeedTestState.NOT_STARTED;

        int determinedDownloadSize, determinedUploadSize;
        // Only the exact string "manual" selects manual sizes; any other trigger uses the auto
        // sizes. A null trigger throws a NullPointerException here.
        boolean isAutoTest = !context.trigger.equals("manual");

        determinedDownloadSize = isAutoTest ? autoDownloadSize : manualDownloadSize;
        determinedUploadSize = isAutoTest ? autoUploadSize : manualUploadSize;

        int testId = configuration.testId;
        int serverList = configuration.servers.size();
        addTest(new SpeedTestStartStep(testId, serverList, configuration));

        addTest(new DownloadTest(determinedDownloadSize, downloadThreadCount, configuration, downloadStats, connectionInfo, locationInfo));
        addTest(new UploadStep(determinedUploadSize, uploadThreadCount, configuration,  new UploadSampleStore(), uploadStats, connectionInfo, locationInfo));

        // A fresh result records the network at start, which updateReliability later compares
        // against.
        currentResult = new SpeedMeasurementResult(networkMonitor.getConnectionType(), networkMonitor.getCellNetworkType());
        // Set before the step starts: the latency step reports from its own thread.
        state = SpeedTestState.PING_RUNNING;
        // Only the first queued step is started here; onTestComplete starts the download and
        // upload steps in turn as each earlier one completes.
        steps.remove(0).start(currentResult, AppContextHolder.context);
    }

    @Override
    public int getTimeRequired() {
        return 20000;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SPEED;
    }

    @Override
    public MeasurementResult getResult() {
        return currentResult;
    }

    /**
     * The first data of a transfer starts its stage.
     */
    @Override
    public void onTransferStarted(SpeedMeasurementResult speedMeasurementResult) {
        // Delegates, so the first data of a transfer advances the state the same way a step start
        // does.
        onTestStarted(speedMeasurementResult);
    }

    @Override
    public synchronized void onTestStarted(SpeedMeasurementResult speedMeasurementResult) {
        // A start moves the state two or three positions: one advance, a second if that lands on a
        // PREPARING state, then one more after the report. Listeners see the middle state.
        state = state.next();
        if (state == SpeedTestState.DL_PREPARING || state == SpeedTestState.UL_PREPARING) {
            state = state.next();
        }

        if (next != null) {
            next.onProgress(speedMeasurementResult, state);
        }

        // Advanced after reporting, so later progress reports from the running step carry the
        // state following the one announced as started.
        state = state.next();
    }

    @Override
    public synchronized void onTestFailed(SpeedMeasurementResult speedMeasurementResult) {
        // Marks the current state failed before it is reported, so listeners receive the failed
        // state.
        state.setFailed();

        // For any state whose ordinal is not 2, the failure is reported and then treated as a
        // completion, so the run moves on to its next step; at ordinal 2 the whole run ends
        // instead.
        if (state.ordinal() != 2) {
            if(next != null)
                next.onProgress(speedMeasurementResult, state);

            onTestComplete(speedMeasurementResult);
        } else {

            if (next != null)
                next.onProgress(speedMeasurementResult, state);

            // Ends the run: finish, notify listeners, drop queued steps and reset the state so a
            // later start begins cleanly.
            finish();

            for (SpeedTestListener2 listener : listeners)
                listener.onFinished();

            steps.clear();

            state = SpeedTestState.NOT_STARTED;
        }
    }

    public final void addTest(SpeedTestStep step) {
        if (step == null)
            throw new NullPointerException();

        // Wiring the callback before queuing makes every completion, failure and progress report
        // of the step come back to this controller.
        step.callback = this;
        steps.add(step);
    }

    @Override
    public synchronized void onTestProgress(SpeedMeasurementResult speedMeasurementResult) {
        String message = "onTestProgress() called with: speedMeasurementResult = [" + speedMeasurementResult + "]";

        // A cancel takes effect on the next progress report: queued steps are discarded and
        // nothing is forwarded, so no further step starts.
        if (cancelled) {
            steps.clear();
            state = SpeedTestState.NOT_STARTED;
            return;
        }

        // Once the last step has completed, late progress reports are dropped so listeners do not
        // see progress after the final result.
        if (state == SpeedTestState.JUST_COMPLETED) {
            return;
        }

        if (next != null)
            next.onProgress(speedMeasurementResult, state);
    }

    @Override
    public synchronized void onTestComplete(SpeedMeasurementResult speedMeasurementResult) {

        // Ignoring completions while cancelled keeps the next queued step from starting.
        if (cancelled)
            return;

        state = state.next();

        // A completion that lands in a download state jumps to UL_PREPARING, so the upload stage
        // always begins from its preparing state.
        if (state == SpeedTestState.DL_STARTED || state == SpeedTestState.DL_RUNNING) {
            state = SpeedTestState.UL_PREPARING;
        }

        // Stops without starting a step, finishing or notifying listeners.
        if (state == SpeedTestState.ALREADY_COMPLETED)
            return;

        // Latency completion (DL_PREPARING) records reliability for LATENCY and DOWNLOAD; download
        // completion records DOWNLOAD and UPLOAD; the final completion records UPLOAD once more.
        if (state == SpeedTestState.DL_PREPARING) {
            updateReliability(SpeedMeasurementResult.MeasurementPhase.LATENCY);
            updateReliability(SpeedMeasurementResult.MeasurementPhase.DOWNLOAD);
        } else if (state == SpeedTestState.UL_PREPARING) {
            updateReliability(SpeedMeasurementResult.MeasurementPhase.DOWNLOAD);
            updateReliability(SpeedMeasurementResult.MeasurementPhase.UPLOAD);
        }

        if (!steps.isEmpty()) {
            // The next step starts with the result handed over by the finished step, then
            // listeners get the new state.
            steps.remove(0).start(speedMeasurementResult, AppContextHolder.context);

            if (next != null)
                next.onProgress(speedMeasurementResult, state);
        } else {
            if (state != SpeedTestState.ALREADY_COMPLETED) {
                // JUST_COMPLETED also makes onTestProgress drop any later progress reports.
                state = SpeedTestState.JUST_COMPLETED;
            }

            updateReliability(SpeedMeasurementResult.MeasurementPhase.UPLOAD);
            if (next != null)
                next.onProgress(speedMeasurementResult, state);

            if (!cancelled) {
                finish();
                for (SpeedTestListener2 listener : listeners)
                    listener.onFinished();
            }
        }
    }

    /**
     * A manual run always measures; a routine only on a connection (Wi-Fi or cellular) that the
     * configuration enables speed tests for.
     */
    public boolean isEnabled(String trigger) {
        Configuration config = ConfigurationManager.getInstance().getConfig();
        // Any connection type other than Wi-Fi, including cellular, is checked against the
        // cellular flag.
        return trigger.equals("manual") || (networkMonitor.getConnectionType() == ConnectivityManager.TYPE_WIFI
                ? config.isSpeedWifiEnabled() : config.isSpeedCellEnabled());
    }

    /**
     * Only sizes and thread counts are copied; the configuration field is not replaced, and start
     * still passes that field to the steps.
     */
    public final void applyConfig(final SpeedTestConfig configuration) {

        manualDownloadSize = configuration.manualDownloadSize;
        autoDownloadSize = configuration.autoDownloadSize;
        manualUploadSize = configuration.manualUploadSize;
        autoUploadSize = configuration.autoUploadSize;
        downloadThreadCount = configuration.downloadThreadCount;
        uploadThreadCount = configuration.uploadThreadCount;
    }

    public void updateReliability(SpeedMeasurementResult.MeasurementPhase phase) {

        // The live values are compared with the ones stored in currentResult when start ran.
        int currentConnection = networkMonitor.getConnectionType();
        int currentNetworkType = networkMonitor.getCellNetworkType();

        String m = "updateReliability() called for ["+phase+"] with networkConnection = ["
                + currentConnection + ","+currentNetworkType+"]";

        // A change of connection type wins over any generation check: e.g. Wi-Fi at start and
        // cellular now sets 13, cellular to Wi-Fi sets 9; the new type is stored and the method
        // returns.
        if (currentResult.connectionType != currentConnection) {
            if (currentConnection == ConnectivityManager.TYPE_WIFI) {
                currentResult.setReliability(9, phase);
            } else {
                currentResult.setReliability(13, phase);
            }

            currentResult.connectionType = currentConnection;
            return;
        }

        // A changed cell network type counts only while on TYPE_MOBILE; on Wi-Fi it is ignored.
        boolean networkGenerationChanged = currentResult.networkType != currentNetworkType;

        boolean onCellularNetwork = currentConnection == ConnectivityManager.TYPE_MOBILE;
        if (networkGenerationChanged && onCellularNetwork) {

            // Both raw network types are mapped to generations; THREE_G and THREE_POINT5_G fall in
            // one group in the table below.
            NetworkTypeMapper.NetworkType oldStream = NetworkTypeMapper.getNetworkType(currentResult.networkType);
            NetworkTypeMapper.NetworkType newStream = NetworkTypeMapper.getNetworkType(currentNetworkType);

            String m2 = "updateReliability() Generation switch  ["+oldStream+" , "+newStream+"]";

            // Codes come from the old and new generation: e.g. 2G at start and 4G now sets 7, 3G
            // to 4G sets 6, 4G to 2G sets 12. An unlisted new generation sets 8; 4G to 4G or an
            // unlisted old generation sets nothing.
            if (oldStream == NetworkTypeMapper.NetworkType.TWO_G) {
                if (newStream == NetworkTypeMapper.NetworkType.TWO_G) {
                    currentResult.setReliability(2, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.THREE_G
                        || newStream == NetworkTypeMapper.NetworkType.THREE_POINT5_G) {
                    currentResult.setReliability(5, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.FOUR_G) {
                    currentResult.setReliability(7, phase);
                } else {
                    currentResult.setReliability(8, phase);
                }
            } else if (oldStream == NetworkTypeMapper.NetworkType.THREE_G
                    || oldStream == NetworkTypeMapper.NetworkType.THREE_POINT5_G) {
                if (newStream == NetworkTypeMapper.NetworkType.TWO_G) {
                    currentResult.setReliability(10, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.THREE_G
                        || newStream == NetworkTypeMapper.NetworkType.THREE_POINT5_G) {
                    currentResult.setReliability(3, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.FOUR_G) {
                    currentResult.setReliability(6, phase);
                } else {
                    currentResult.setReliability(8, phase);
                }
            } else if (oldStream == NetworkTypeMapper.NetworkType.FOUR_G) {
                if (newStream == NetworkTypeMapper.NetworkType.TWO_G) {
                    currentResult.setReliability(12, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.THREE_G
                        || newStream == NetworkTypeMapper.NetworkType.THREE_POINT5_G) {
                    currentResult.setReliability(11, phase);
                } else if (newStream == NetworkTypeMapper.NetworkType.FOUR_G) {
                    String m3 = "updateReliability() incoherent Scenario = ["+ oldStream+", "+newStream+"] How can this be possible?!";
                } else {
                    currentResult.setReliability(8, phase);
                }
            } else {
                String m4 = "updateReliability() unhandeled Scenario = ["+ oldStream+", "+newStream+"]";
            }
        }

        // Only the connection type is stored; networkType keeps its start value, so every later
        // phase compares its generation against the start: 3G at start and 4G for both download
        // and upload gives 6 to each.
        currentResult.connectionType = currentConnection;

    }

}
