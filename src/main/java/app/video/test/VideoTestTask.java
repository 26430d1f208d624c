/*
 * Runs one video playback test on an Android MediaPlayer, gathers load time, play time, stalls,
 * buffer progress and network throughput, and writes them as a JSON object. start resolves the
 * source, either on a SourceLoader thread or by posting a TaskResult2 with code 706 to uiHandler.
 * startVideo then opens and prepares the player asynchronously, and the MediaPlayer callbacks
 * drive the rest of the run. Progress goes out as numbered messages on uiHandler, while the
 * periodic position, stall and throughput work runs as Runnables on mainHandler. endTest, which
 * cancel also calls, releases the player, stops monitoring and closes the event log, and writeJson
 * reads the state it leaves behind.
 */
package app.video.test;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;

import json.JsonConvertible;
import json.JsonObject;
import app.event.monitor.IntValueListener;
import app.core.CoreMediator;
import app.core.TrafficCounter;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.speedtest.engine.SpeedTestConfig;
import app.speedtest.engine.IntegerTaskResult;
import app.speedtest.engine.SourceLoader;
import app.speedtest.engine.TaskResult2;
import com.tm.playback.events.VideoEventLog;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * startVideo registers this object for every player callback except buffering updates, which are
 * attached only once onPrepared runs; it also listens to the request cache for byte counter
 * changes.
 */
public class VideoTestTask implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, JsonConvertible, IntValueListener {
    /**
     * completedTime, loadStartTime and preparedTime come from Clock.elapsedRealtime, in ms; load
     * and play times are differences between them.
     */
    private long completedTime;
    /**
     * Set once playback completes, fails or is ended; onCompletion and onError check it so the
     * delayed result message is scheduled only for the first outcome.
     */
    private boolean finished;
    private boolean prepared;
    private long loadStartTime;
    private long preparedTime;
    private SpeedTestConfig settings;
    private final Handler uiHandler;
    private int duration;
    /**
     * Stall tracking is driven by buffering start and end info events; stallStart and stallTime
     * use Clock.now, unlike the elapsed-realtime timestamps above.
     */
    private boolean buffering;
    private int stallCount;
    private long stallTime;
    private long stallStart;
    private final Handler mainHandler;
    /**
     * Reports the playback position with code 717 and, while playing, reschedules itself for the
     * next whole second of media time: at position 2350 the delay is 650 ms.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (VideoTestTask.this.player != null) {
                int current = VideoTestTask.this.player.getCurrentPosition();
                VideoTestTask.this.uiHandler.obtainMessage(717, current).sendToTarget();
                if (VideoTestTask.this.player.isPlaying()) {
                    VideoTestTask.this.mainHandler.postDelayed(this, (long) (1000 - (current % 1000)));
                }
            }
        }
    };
    /**
     * Baseline of received plus sent bytes taken in startMonitoring; bytesTransferred is the
     * growth over it.
     */
    private long startBytes;
    private long bytesTransferred;
    /**
     * Stays -1 until startMonitoring; byte counting in onValueChanged is skipped unless it is
     * positive.
     */
    private int netUid;
    private long startTime;
    private long endTime;
    /**
     * Playback position in ms at the end of the test.
     */
    private int position;
    private final VideoEventLog events;
    /**
     * Parallel vectors filled by recordSample on buffering updates, one row per index, 180 slots
     * each.
     */
    private Integer[] bufferSamples;
    private Integer[] positionSamples;
    private Integer[] playTimeSamples;
    private Integer[] timestampSamples;
    private int sampleIndex;
    private int bufferPercent;
    private String errorMessage;
    private Uri videoUri;
    private MediaPlayer player;
    /**
     * Accepted rate samples in bits per second, averaged by computeAverageRate.
     */
    private List<Long> throughputSamples;
    /**
     * Checkpoint of the last accepted rate sample, in wall time and received bytes.
     */
    private long lastSampleTime;
    private long lastBytes;
    private String envPre;
    private String envPost;
    private TaskResult2 task;
    private boolean muted;
    /**
     * While buffering, folds the open stall into stallTime every second, so the UI sees it grow
     * before buffering ends.
     */
    private final Runnable stallTask = new Runnable() {
        @Override
        public void run() {
            updateStallTime();
            if (buffering) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Delay for each 722 message; 60000 ms unless the config gives a positive video duration.
     */
    private long loadTimeoutMs;
    /**
     * Chosen once in the constructor: device-wide TrafficStats totals on Wi-Fi, per-UID counters
     * otherwise.
     */
    private boolean useTrafficStats;
    /**
     * Polls the byte counters every 500 ms through onValueChanged.
     */
    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            onValueChanged(3);
            mainHandler.postDelayed(this, 500);
        }
    };
    /**
     * Ensures sampleTask is started only once.
     */
    private boolean sampling;
    /**
     * Set by endTest so its teardown runs once; it also tells onCompletion to keep the position
     * endTest recorded.
     */
    private boolean ended;
    /**
     * Last state passed to endTest, starting as 709; writeJson reports 722, 723, 725 and 726
     * through the can flag.
     */
    private int state;

    public VideoTestTask(SpeedTestConfig settings, Handler uiHandler, MediaPlayer player) {
        this.loadTimeoutMs = 60000;
        this.prepared = false;
        this.finished = false;
        this.ended = false;
        this.duration = 0;
        this.position = 0;
        this.videoUri = null;
        this.envPre = "";
        this.envPost = "";
        this.task = null;
        this.buffering = false;
        this.stallCount = 0;
        this.stallTime = 0;
        this.stallStart = 0;
        this.startBytes = 0;
        this.netUid = -1;
        this.bytesTransferred = 0;
        this.lastBytes = 0;
        this.lastSampleTime = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.useTrafficStats = false;
        this.muted = false;
        this.sampling = false;
        this.state = 709;
        // All three timestamps start equal, so load and play times read 0 until the player reports
        // progress.
        long time = Clock.elapsedRealtime();
        this.events = new VideoEventLog(Clock.now(), Clock.elapsedRealtime());
        this.loadStartTime = time;
        this.preparedTime = time;
        this.completedTime = time;
        this.prepared = false;
        this.errorMessage = null;
        this.uiHandler = uiHandler;
        this.duration = 0;
        this.finished = false;
        this.bufferSamples = new Integer[180];
        this.positionSamples = new Integer[180];
        this.playTimeSamples = new Integer[180];
        this.timestampSamples = new Integer[180];
        this.sampleIndex = 0;
        this.bufferPercent = 0;
        this.player = player;
        this.settings = settings;
        if (this.settings.getVideoDur() > 0) {
            this.loadTimeoutMs = this.settings.getVideoDur();
        }
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one, and the Runnables above run there.
        this.mainHandler = new Handler();
        this.useTrafficStats = NetworkHelper.isWifiConnected();
        Logger.log("RO.VideoTestTask", "VideoTestTask constructor");
        // Muting applies only when the config is the autotest subclass of SpeedTestConfig;
        // onPrepared then sets the volume to zero.
        this.muted = this.settings instanceof app.autotest.SpeedTestConfig;
    }

    /**
     * Stores one row at sampleIndex: buffer percent, player position, ms since load start, and ms
     * since preparation (0 before it). Calls past the 180th still advance sampleIndex but store
     * nothing.
     */
    private void recordSample() {
        if (this.sampleIndex < 180) {
            this.bufferSamples[this.sampleIndex] = this.bufferPercent;
            if (this.player != null) {
                this.positionSamples[this.sampleIndex] = this.player.getCurrentPosition();
            } else {
                this.positionSamples[this.sampleIndex] = 0;
            }
            this.timestampSamples[this.sampleIndex] = (int) (Clock.elapsedRealtime() - this.loadStartTime);
            if (this.prepared) {
                this.playTimeSamples[this.sampleIndex] = (int) (Clock.elapsedRealtime() - this.preparedTime);
            } else {
                this.playTimeSamples[this.sampleIndex] = 0;
            }
        }
        this.sampleIndex++;
    }

    /**
     * Each buffering start counts one stall, and the new total is sent with code 721.
     */
    private void countStall() {
        stallCount++;
        this.uiHandler.obtainMessage(721, stallCount).sendToTarget();
    }

    /**
     * Adds the time since stallStart and moves stallStart to now, so repeated calls during one
     * stall never count an interval twice; calls 1000 ms and then 1800 ms after the start add 1000
     * and then 800.
     */
    private void updateStallTime() {
        if (buffering) {
            long curTime = Clock.now();
            stallTime += Math.abs(curTime - this.stallStart);
            this.uiHandler.obtainMessage(720, stallTime).sendToTarget();
            stallStart = curTime;
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            // An IllegalStateException from stop is logged and does not skip the rest. One from
            // any later step is logged, and the remaining steps in this block are skipped.
            try {
                this.player.stop();
            } catch (IllegalStateException e) {
                CoreMediator.logException(e);
            }
            try {
                this.player.reset();
                this.player.release();
                this.player.setOnCompletionListener(null);
                this.player.setOnErrorListener(null);
                this.player.setOnInfoListener(null);
                this.player.setOnPreparedListener(null);
                this.player.setOnSeekCompleteListener(null);
                this.player.setOnVideoSizeChangedListener(null);
                this.player.setOnBufferingUpdateListener(null);
            } catch (IllegalStateException e) {
                CoreMediator.logException(e);
            }
        }
    }

    /**
     * Resets throughput state and takes the byte baseline; without a positive app UID the baseline
     * stays 0 and onValueChanged does nothing.
     */
    private void startMonitoring() {
        startBytes = 0;
        lastBytes = 0;
        lastSampleTime = Clock.now();
        throughputSamples = new ArrayList<>();
        CoreMediator.getInstance().getRequestCache().addListener(this);
        netUid = Clock.getAppUid();
        if (netUid > 0) {
            lastBytes = getRxBytes();
            startBytes = getTxBytes() + lastBytes;
        }
        // On Wi-Fi one sample is taken at once, which also starts the 500 ms sampleTask loop;
        // otherwise sampling starts at the first request cache callback.
        if (NetworkHelper.isWifiConnected()) {
            this.onValueChanged(3);
        }
    }

    /**
     * Stops the polling loop and the listener and reports the mean rate with code 724. It runs
     * when buffering reaches 100 percent and again in endTest.
     */
    private void stopMonitoring() {
        mainHandler.removeCallbacks(this.sampleTask);
        CoreMediator.getInstance().getRequestCache().removeListener(this);
        this.uiHandler.obtainMessage(724, getAverageRate()).sendToTarget();
    }

    private long getRxBytes() {
        return useTrafficStats ? TrafficStats.getTotalRxBytes() : TrafficCounter.getUidRxBytes(netUid);
    }

    private long getTxBytes() {
        return useTrafficStats ? TrafficStats.getTotalTxBytes() : TrafficCounter.getUidTxBytes(netUid);
    }

    /**
     * Arithmetic mean of the accepted samples, truncated, or 0 with no samples: 4,000,000 and
     * 6,000,001 sum to 10,000,001, giving 5,000,000.
     */
    private long computeAverageRate() {
        double total = 0;
        if (throughputSamples != null && !throughputSamples.isEmpty()) {
            long v = 0;
            for (Long value : throughputSamples) {
                v += value;
            }
            total = (v * 1.0) / throughputSamples.size();
        }
        return (long) total;
    }

    private int getConfigValue() {
        return settings.getVideoRes();
    }

    private boolean isTerminalState() {
        return state == 722 || state == 723 || state == 725 || state == 726;
    }

    /**
     * Stall time summed from buffering events, in ms, narrowed to int.
     */
    public int getBufferingTime() {
        return (int) stallTime;
    }

    /**
     * Wall time from preparation to completion minus the media position reached: prepared at 1000,
     * completed at 13500 with position 10000 gives 2500. It returns 0 when completion is not after
     * preparation.
     */
    public int getStallTime() {
        return this.completedTime > this.preparedTime ? (int) (this.completedTime - this.preparedTime) - this.position : 0;
    }

    public int getDuration() {
        return duration;
    }

    public long getAverageRate() {
        return computeAverageRate();
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public TaskResult2 getTask() {
        return task;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Only non-decreasing percentages are taken; a lower report is dropped and records no
        // sample.
        if (percent >= bufferPercent) {
            bufferPercent = percent;
            if (this.uiHandler != null) {
                this.uiHandler.obtainMessage(716, percent).sendToTarget();
                // Once buffering reports 100 percent, throughput monitoring stops here rather than
                // at the end of playback.
                if (percent == 100) {
                    this.uiHandler.sendEmptyMessage(713);
                    this.stopMonitoring();
                }
            }
            this.recordSample();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.events.record(VideoEventLog.Event.OnCompletion);
        // Pending 704, 722, 723 and 709 messages are dropped, so only this completion's result
        // follows code 715.
        this.uiHandler.removeMessages(704);
        this.uiHandler.removeMessages(722);
        this.uiHandler.removeMessages(723);
        this.uiHandler.removeMessages(709);
        this.uiHandler.sendEmptyMessage(715);
        // When endTest calls in, finished is already true, so no delayed 709 is scheduled.
        if (!finished) {
            this.uiHandler.sendEmptyMessageDelayed(709, 1000);
        }
        this.finished = true;
        this.completedTime = Clock.elapsedRealtime();
        this.duration = mediaPlayer.getDuration();
        // Natural completion counts as having reached the end of the media, so the position
        // becomes the full duration. When endTest calls this, the position it recorded is kept.
        if (!ended) {
            this.position = duration;
        }
        long pt = completedTime - preparedTime;
        Logger.log("RO.VideoTestTask", "CompletionTime[ms]: " + pt);
        Logger.log("RO.VideoTestTask", "VideoTestTask: CompletionTime[ms]: " + pt);
        // Compares wall play time with media duration; within one second either way the run is
        // logged as stall free.
        long diff = pt - mediaPlayer.getDuration();
        if (diff < 1000 && diff > -1000) {
            Logger.log("RO.VideoTestTask", " videotest no stalls");
        } else {
            Logger.log("RO.VideoTestTask", " videotest with stalls");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.events.record(VideoEventLog.Event.OnError, new int[]{what, extra});
        this.uiHandler.removeMessages(704);
        // As in onCompletion, the delayed result (723 here) is sent only if the test had not
        // already finished.
        if (!finished) {
            this.uiHandler.sendEmptyMessageDelayed(723, 1000);
        }
        // Error text is the two codes joined by a bar, such as "1|-1004".
        this.errorMessage = String.valueOf(what) + "|" + String.valueOf(extra);
        this.completedTime = Clock.elapsedRealtime();
        // With a null player, duration and position keep their earlier values.
        if (mp != null) {
            this.duration = mp.getDuration();
            this.position = mp.getCurrentPosition();
        }
        long diff = completedTime - preparedTime - duration;
        this.finished = true;
        if (diff < 1000) {
            int sign = diff < -1000 ? -1 : diff == -1000 ? 0 : 1;
        }
        Logger.log("RO.VideoTestTask", "VideoTestTask onError()");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        this.events.record(VideoEventLog.Event.OnInfo, new int[]{arg1, arg2});
        // These are the standard MediaPlayer info codes: 3 is video rendering start, and 701 and
        // 702 are buffering start and end.
        switch (arg1) {
            case 3:
                this.uiHandler.sendEmptyMessage(714);
                // Position reporting begins with the first rendered frame.
                this.mainHandler.postDelayed(this.positionTask, 100);
                break;
            case 701:
                this.buffering = true;
                this.stallStart = Clock.now();
                this.countStall();
                this.mainHandler.postDelayed(this.stallTask, 100);
                break;
            case 702:
                // The last partial stall interval is folded in before the flag clears and the
                // once-a-second updates stop.
                this.updateStallTime();
                this.mainHandler.removeCallbacks(stallTask);
                this.buffering = false;
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.events.record(VideoEventLog.Event.OnPrepared);
        this.preparedTime = Clock.elapsedRealtime();
        long loadTime = preparedTime - loadStartTime;
        Logger.log("RO.VideoTestTask", "Time to load video[ms]:" + loadTime);
        Logger.log("RO.VideoTestTask", "VideoTestTask: Time to load video[ms]:" + loadTime);
        // Load time runs from startVideo to preparation and is sent with code 700.
        this.uiHandler.obtainMessage(700, loadTime).sendToTarget();
        this.uiHandler.sendEmptyMessage(712);
        // The load timeout set by startVideo is removed and, on the first preparation only, a new
        // 722 is scheduled with the same delay, now bounding playback.
        this.uiHandler.removeMessages(709);
        this.uiHandler.removeMessages(722);
        if (!prepared) {
            this.uiHandler.sendEmptyMessageDelayed(722, loadTimeoutMs);
        }
        this.prepared = true;
        if (muted) {
            this.player.setVolume(0, 0);
        }
        this.player.getDuration();
        this.reportVideoSize(this.player);
        // Buffering updates are listened to only from here, after preparation.
        this.player.setOnBufferingUpdateListener(this);
        this.startPlayback(this.player);
    }

    private void reportVideoSize(MediaPlayer mp) {
        // Runs only for direct sources whose task is not an IntegerTaskResult; task was set by
        // startVideo before preparation began.
        if (!settings.isVideoYt() && !(this.task instanceof IntegerTaskResult)) {
            this.task.getMetrics().setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        }
    }

    /**
     * SourceLoader runs on its own thread and reports back through uiHandler; nothing here waits
     * for it.
     */
    private void startTaskThread(String videoId) {
        Runnable runimpl = new SourceLoader(uiHandler, videoId, settings);
        new Thread(runimpl).start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A 0 by 0 size is not logged.
        if (width != 0 || height != 0) {
            this.events.record(VideoEventLog.Event.OnVideoSizeChanged, new int[]{width, height});
        }
    }

    /**
     * Only resolves the source and marks the wall-time start; nothing plays until startVideo
     * receives a TaskResult2.
     */
    public void start() {
        startTime = Clock.now();
        this.events.record(VideoEventLog.Event.OnInit);
        if (settings.isVideoYt()) {
            String videoId = settings.getVideoUrl();
            startTaskThread(videoId);
        } else {
            TaskResult2 t = new TaskResult2();
            t.setSource(settings.getVideoUrl());
            t.setTitle(settings.getVideoTitle());
            this.uiHandler.obtainMessage(706, t).sendToTarget();
        }
    }

    public void cancel() {
        this.endTest(726);
    }

    /**
     * Wall time from preparation to completion, counted only after the test finished: prepared at
     * 1000 and completed at 13500 gives 12500.
     */
    public int getPlayTime() {
        int playTime = 0;
        if (this.completedTime > this.preparedTime && this.finished) {
            playTime = (int) (this.completedTime - this.preparedTime);
        }
        return playTime;
    }

    public int getStallCount() {
        return stallCount;
    }

    /**
     * state is stored on every call, even a repeated one, but the teardown below runs only once.
     */
    public void endTest(int state) {
        this.state = state;
        if (!ended) {
            this.uiHandler.removeMessages(709);
            this.uiHandler.removeMessages(704);
            // Forcing prepared stops a late onPrepared from scheduling another 722.
            this.prepared = true;
            this.ended = true;
            // Unfinished playback has its duration and position captured first. onCompletion then
            // runs with finished and ended both set, so it keeps this position and schedules no
            // 709, but still resets completedTime and sends 715.
            if (!finished) {
                completedTime = Clock.elapsedRealtime();
                finished = true;
                if (player != null) {
                    this.duration = player.getDuration();
                    this.position = player.getCurrentPosition();
                    onCompletion(player);
                }
            }
            this.releasePlayer();
            this.stopMonitoring();
            if (mainHandler != null) {
                mainHandler.removeCallbacks(positionTask);
                mainHandler.removeCallbacks(sampleTask);
                mainHandler.removeCallbacks(stallTask);
                // removeCallbacksAndMessages(null) also clears anything else still queued on
                // mainHandler.
                mainHandler.removeCallbacksAndMessages(null);
            }
            this.endTime = Clock.now();
            // Only the time-out (722) and cancel (726) states add a closing event before the log
            // is closed at the end wall time.
            if (state == 722) {
                this.events.record(VideoEventLog.Event.OnTimeOut);
            } else if (state == 726) {
                this.events.record(VideoEventLog.Event.OnCanceled);
            }
            this.events.close(this.endTime);
            Logger.log("RO.VideoTestTask", "VideoTestTask endVideo()");
        }
    }

    public long getLoadTime() {
        return preparedTime > loadStartTime ? preparedTime - loadStartTime : 0;
    }

    /**
     * Precondition: task and its URI are non-null; otherwise errorMessage is set and false is
     * returned before anything starts.
     */
    public boolean startVideo(TaskResult2 task, Context context) {
        if (task == null || task.getUri() == null) {
            errorMessage = "VideoTestTask start failed - stream invalid";
            return false;
        }
        this.task = task;
        startMonitoring();
        // The 722 timeout counts from here, before the data source is set, so preparation time
        // counts toward it.
        this.uiHandler.sendEmptyMessageDelayed(722, this.loadTimeoutMs);
        preparedTime = Clock.elapsedRealtime();
        loadStartTime = preparedTime;
        completedTime = preparedTime;
        finished = false;
        errorMessage = null;
        duration = 0;
        // All 180 slots are zeroed, so writeJson emits a full vector of numbers even for unused
        // slots.
        for (int i = 0; i < 180; i++) {
            bufferSamples[i] = 0;
            positionSamples[i] = 0;
            playTimeSamples[i] = 0;
            timestampSamples[i] = 0;
        }
        prepared = false;
        sampleIndex = 0;
        bufferPercent = 0;
        // A player passed to the constructor is reset and reused; otherwise one is created here.
        if (player == null) {
            try {
                videoUri = task.getUri();
                player = new MediaPlayer();
                player.setDataSource(context, videoUri);
                if (player == null) {
                    errorMessage = "MediaPlayer creation failed for url:" + task.getUri();
                    return false;
                }
            } catch (Exception e) {
                CoreMediator.logException(e);
                errorMessage = e.getMessage();
                return false;
            }
        } else {
            player.reset();
            try {
                videoUri = task.getUri();
                player.setDataSource(context, videoUri);
            } catch (Exception e) {
                CoreMediator.logException(e);
                errorMessage = e.getMessage();
                return false;
            }
        }
        // Listeners are attached before prepareAsync starts preparation; the buffering listener is
        // added later, in onPrepared.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        // Returns before preparation completes; onPrepared or onError continues the test.
        player.prepareAsync();
        Logger.log("RO.VideoTestTask", "video started");
        return true;
    }

    public void setEnvPre(String s) {
        this.envPre = s;
    }

    private void startPlayback(MediaPlayer mp) {
        events.record(VideoEventLog.Event.OnVideoStarted);
        mp.start();
    }

    public void setEnvPost(String s) {
        this.envPost = s;
    }

    /**
     * Called by the request cache and by sampleTask; dir2 is only logged. It reports the bytes
     * moved since the baseline with code 719 and, when the rate check passes, bits per second with
     * code 718.
     */
    @Override
    public void onValueChanged(int dir2) {
        Logger.log("RO.VideoTestTask", "dir:" + dir2);
        if (netUid > 0) {
            long rxBytes = getRxBytes();
            this.bytesTransferred = (rxBytes + getTxBytes()) - startBytes;
            Logger.log("RO.VideoTestTask", "bytes: " + bytesTransferred);
            this.uiHandler.obtainMessage(719, bytesTransferred).sendToTarget();
            long now = Clock.now();
            // Elapsed seconds since the last sample. When no time has passed, dt is 0 and the
            // division yields Infinity or NaN. These cast to Long.MAX_VALUE or 0, and the range
            // check below rejects both.
            float dt = Math.abs(now - lastSampleTime) / 1000f;
            // received bits per elapsed second since the last sample
            long speed = (long) ((8 * Math.abs(rxBytes - lastBytes)) / dt);
            if (speed > 0 && speed < Long.MAX_VALUE) {
                if (throughputSamples != null) {
                    this.throughputSamples.add(speed);
                }
                Logger.log("RO.VideoTestTask", "bytes/ms: " + speed);
                this.uiHandler.obtainMessage(718, speed).sendToTarget();
                // The checkpoint advances only when a sample is accepted, so rejected intervals
                // add up into the next one. For example, 1,500,000 bytes over 2300 ms give dt 2.3
                // and 5,217,391.
                lastSampleTime = now;
                lastBytes = rxBytes;
            }
            // The first call starts the 500 ms sampleTask loop; later calls rely on it.
            if (!sampling) {
                sampling = true;
                this.mainHandler.postDelayed(this.sampleTask, 100);
            }
        }
    }

    /**
     * Writes the results into the given event under "Video", as a nested object tagged with format
     * version 7.
     */
    @Override
    public void writeJson(JsonObject event) {
        JsonObject j = new JsonObject();
        j.putLong("v", 7);
        TaskResult2 task = this.getTask();
        // Task fields go in first, when startVideo has set a task.
        if (task != null) {
            task.writeJson(j);
        }
        // dt and dtE are the wall times of start and endTest; both are 0 if those never ran.
        j.putTimestamp("dt", this.startTime);
        j.putTimestamp("dtE", this.endTime);
        j.putLong("cfgres", this.getConfigValue());
        j.putBoolean("can", this.isTerminalState());
        j.putLong("LE", this.duration);
        j.putLong("LT", this.getLoadTime());
        j.putLong("PT", this.getPlayTime());
        j.putLong("POT", this.position);
        // ST is the derived getStallTime, and STBuff is the stall time summed from buffering
        // events.
        j.putLong("ST", this.getStallTime());
        j.putLong("STBuff", this.stallTime);
        j.putLong("STCnt", this.stallCount);
        j.put("er", errorMessage);
        if (this.bufferSamples != null && this.positionSamples != null && this.playTimeSamples != null && this.timestampSamples != null) {
            // Each vector becomes one string of its 180 values joined by a bar.
            j.putJoined("BUF_VEC", "|", Arrays.asList(this.bufferSamples));
            j.putJoined("POT_VEC", "|", Arrays.asList(this.positionSamples));
            j.putJoined("PT_VEC", "|", Arrays.asList(this.playTimeSamples));
            j.putJoined("T_VEC", "|", Arrays.asList(this.timestampSamples));
        }
        j.put("envPre", this.envPre);
        j.put("envPost", this.envPost);
        if (this.events != null) {
            j.put("VideoTs", this.events.serialize());
        }
        event.putObject("Video", j);
    }
}
