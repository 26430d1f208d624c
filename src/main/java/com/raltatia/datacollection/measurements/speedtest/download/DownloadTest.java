/*
 * Runs the download phase of a speed test. start attaches listeners to the optional pollers, picks
 * a server from the latency results, builds an HTTP or HTTPS target, then launches threadCount
 * DownloadThread workers that wait on one CyclicBarrier together with the calling thread. Each
 * worker reports its reads to processData, which records time to first byte, schedules finishTask
 * once through finishScheduled, then adds bytes and publishes progress at most every 30 ms. Every
 * event is timestamped relative to startTime, and stop halts the pollers, logs STOP and returns
 * the collected event string.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import android.content.Context;
import android.os.SystemClock;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.measurements.EventParams;
import com.raltatia.datacollection.measurements.events.ResultStore;
import com.raltatia.datacollection.measurements.speedtest.DownloadTarget;
import com.raltatia.datacollection.measurements.speedtest.ServerSelector;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.SpeedTestStep;
import com.raltatia.datacollection.network.NetworkStateDetector;
import com.raltatia.datacollection.network.PollerController;
import com.raltatia.datacollection.network.ServiceState2;
import com.raltatia.datacollection.network.StateListener;
import com.raltatia.datacollection.network.ThreadUtils;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class DownloadTest extends SpeedTestStep implements StateListener {

    /**
     * Optional. When non-null, start gives it a NetworkChangeListener and restarts it, and stop
     * stops it.
     */
    public PollerController stateListener;

    /**
     * Optional. When non-null, start registers this object as its listener, so service-state
     * callbacks arrive at onStateUpdated and onStateChanged.
     */
    public NetworkStateDetector monitor;

    /**
     * Set in start before the workers are released. Each worker calls openConnection on it to get
     * its own connection.
     */
    public DownloadTarget connection;

    /**
     * Wall-clock base in ms for elapsedTime. It stays 0 until start, so an event logged before
     * start would carry the full epoch time.
     */
    public long startTime = 0;

    /**
     * Dereferenced without a null check in start, stop and every event method, so callers must
     * pass a non-null store.
     */
    public ResultStore eventLogger = null;

    public DownloadTest(long sizeLimit, int connectionCount, SpeedTestConfig testConfig, ResultStore eventLogger, PollerController stateListener, NetworkStateDetector monitor2) {
        super(sizeLimit, connectionCount, testConfig);
        this.eventLogger = eventLogger;
        this.stateListener = stateListener;
        this.monitor = monitor2;
        // finishTask is built here, so it exists before any worker or processData can schedule it.
        this.finishTask = createFinishTask(SpeedTestStep.Type.DOWNLOAD);
    }

    public static CyclicBarrier getBarrier(DownloadTest download) {
        return download.startBarrier;
    }

    public static SpeedMeasurementResult getResult(DownloadTest test) {
        return test.result;
    }

    /**
     * getAndSet lets only the first caller schedule finishTask, testDuration ms ahead. Later calls
     * from other workers' finally blocks do nothing.
     */
    public static void scheduleUpdate(DownloadTest download) {
        if (!download.finishScheduled.getAndSet(true)) {
            download.timer.schedule(download.finishTask, download.testDuration);
        }
    }

    @Override
    public String stop() {
        PollerController sl_local = this.stateListener;
        if (sl_local != null) {
            sl_local.stop();
        }

        NetworkStateDetector si_local = this.monitor;
        if (si_local != null) {
            si_local.stop();
        }

        this.eventLogger.logEvent("STOP", null,
                this.elapsedTime());

        String data_events = this.eventLogger.getEvents();
        new StringBuilder().append("SP_DL_EVENTS=[").append(data_events).append("]");
        // Returns the raw event string gathered since the last reset in start.
        return data_events;
    }

    public final long elapsedTime() {
        return System.currentTimeMillis() - this.startTime;
    }

    @Override
    public void start(final SpeedMeasurementResult results, Context context) {

        if (this.stateListener != null) {
            this.stateListener.listener = new NetworkChangeListener(this);
        }

        if (this.monitor != null) {
            this.monitor.listener = this;
        }


        // startTime is set before reset and START, so START is logged with an elapsed time near 0
        // and the previous run's events are cleared.
        this.startTime = System.currentTimeMillis();
        this.eventLogger.reset();
        this.eventLogger.logEvent("START", null,
                this.elapsedTime());

        // Stopping before starting restarts polling from scratch. The listener was attached above,
        // so the callbacks that follow the start are logged.
        if (this.stateListener != null) {
            this.stateListener.stop();
            this.stateListener.start();
        }


        if (this.monitor != null) {
            this.monitor.stop();
            this.monitor.start(context);
        }

        this.prepare(SpeedTestStep.Type.DOWNLOAD, results);
        // The parties are the workers plus this thread. With 4 threads there are 5 parties, so no
        // worker opens a connection until every thread is launched and start reaches await.
        this.startBarrier = new CyclicBarrier(this.threadCount + 1);

        ServerSelector serverSelector = new ServerSelector(this.config, results.latencyResults);
        // If latency exceeded the threshold, a server is picked again with selectServer from the
        // candidate names.
        if (serverSelector.serverStatus == ConfigurationManager.ServerStatus.MAX_LATENCY_THRESHOLD) {
            serverSelector.serverName = serverSelector.selectServer(serverSelector.serverNames);
        }
        // Fallback when the status is UNKNOWN or the name is the invalid sentinel: a uniformly
        // random name is chosen. An empty list leaves the sentinel "server-list-empty-error",
        // which is still passed to buildUrl.
        if ((serverSelector.serverStatus == ConfigurationManager.ServerStatus.UNKNOWN) || serverSelector.serverName.equals("invalid-server-name")) {
            List<String> list = serverSelector.serverNames;
            if (list.isEmpty()) {
                serverSelector.serverName = "server-list-empty-error";
            } else {
                serverSelector.serverName = list.get(serverSelector.random.nextInt(list.size()));
            }
        }
        String url = serverSelector.buildUrl(serverSelector.serverName, SpeedTestStep.Type.DOWNLOAD);

        new StringBuilder("Download server name : ").append(serverSelector.serverName);
        new StringBuilder("Download url         : ").append(url);
        ServerConfig serverConfig = new ServerConfig(serverSelector.serverName, url);
        // The URL scheme decides the target. An HTTPS URL gets HttpsDownload and anything else
        // gets HttpDownload.
        this.connection = (!ThreadUtils.isHttps(serverConfig.url)) ?
                new HttpDownload(serverConfig) :
                new HttpsDownload(serverConfig);

        results.serverName = this.connection.getServerName();
        this.connection.getUrl();

        // Each thread is registered with addThread before it starts. The threads block on the
        // barrier until start reaches await below.
        for (int i = 0; i < this.threadCount; ++i) {
            Thread downloadThread = new Thread(new DownloadThread(this));
            downloadThread.setName("DOWNLOAD-THREAD-" + i);
            this.addThread(downloadThread);
            downloadThread.start();
        }

        try {
            // Interruption or a broken barrier is swallowed, and start goes on to host resolution
            // either way.
            this.startBarrier.await();
        } catch (InterruptedException | BrokenBarrierException ignored) {
        }

        // Host resolution begins only after the barrier releases, so it runs while the workers
        // download.
        this.resolveHost(connection.getUrl(), new IpHostListener(this));
    }

    @Override
    public void onStateUpdated(ServiceState2 serviceState) {
        sendStateEvent("SERVICE_STATE_CHANGED", serviceState);
    }

    @Override
    public void onStateChanged(ServiceState2 serviceState) {
        sendStateEvent("SERVICE_STATE_DETECTED", serviceState);
    }

    /**
     * Logs the service state with its NR status and bearer, timestamped by elapsedTime.
     */
    public final void sendStateEvent(String type, ServiceState2 serviceState) {
        EventParams.EventParam[] stateParams = {
                new EventParams.EventParam("STATE", serviceState.state),
                new EventParams.EventParam("NR_STATUS", serviceState.nrStatus),
                new EventParams.EventParam("NR_BEARER", serviceState.nrBearer)
        };
        this.eventLogger.logEvent(type, stateParams, this.elapsedTime());
    }

    public static void sendEvent(DownloadTest test, String type, EventParams.EventParam[] eventParams) {
        test.eventLogger.logEvent(type, eventParams, test.elapsedTime());
    }

    /**
     * Called by every worker for each read. The read that marks the transfer start only sets
     * timing and does not add its bytes, and later reads accumulate them.
     */
    public static void processData(DownloadTest test, int bytesRead) {
        // Data is only counted while measuring and before the test has finished
        if (test.isMeasuring() && !test.finished) {
            long now = SystemClock.elapsedRealtime();

            boolean first;
            // Only one thread across all workers sees first as true, and that thread alone sets
            // transferStartTime.
            synchronized (test.transferStarted) {
                first = !test.transferStarted.getAndSet(true);
                if (first) {
                    test.transferStartTime = now;
                }
            }
            if (first) {
                // connectStartTime is taken by the first worker just before connect, on the same
                // elapsedRealtime clock. If connect began at 1000 ms and this read came at 1180
                // ms, time to first byte is 180.
                long rtt = now - test.connectStartTime;
                SpeedMeasurementResult out = test.result;
                out.timeToFirstByte = rtt;
                SpeedTestStep.SpeedTestCallback cb = test.callback;
                if (cb != null) {
                    cb.onTransferStarted(out);
                }
                test.eventLogger.logEvent("DATA_TRANSFER_STARTED", null,
                        test.elapsedTime());

                // Same once-only guard as scheduleUpdate. The measurement window therefore ends
                // testDuration ms after the first byte, not after start.
                if (!test.finishScheduled.getAndSet(true)) {
                    test.timer.schedule(test.finishTask, test.testDuration);
                }
            } else {
                test.addBytes(bytesRead);
                if (!test.finished) {
                    // Progress is throttled to more than 30 ms between updates. If the last update
                    // was at 1000, a read at 1025 is only counted, and a read at 1031 publishes.
                    if (now > test.getLastUpdateTime() + 30) {
                        test.setLastUpdateTime(now);
                        // Transfer time runs from the first byte, while bytesTransferred is the
                        // running total from addBytes.
                        test.result.updateTransferTime(now - test.transferStartTime);
                        test.result.updateBytesTransferred(test.bytesTransferred);
                        test.publishProgress();
                    }
                }
            }
        }
    }
}
