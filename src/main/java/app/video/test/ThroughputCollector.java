/*
 * Measures network throughput by running one download or upload task per stream, each on its own
 * thread and appending timed byte records to its own SampleBuffer. A single consumer thread,
 * started by startDownload or startUpload, polls a blocking queue: progress values, queued when
 * updateLimits sees progress rise, make it cut the next window of at least 100 ms across all
 * buffers into a Sample and post a progress message to the Handler. The run ends when the abort
 * marker arrives (from stop or after every task has called onTaskFinished), or after a quiet poll
 * finds a limit or the 20 s cap reached; finish then posts a final status and cancels the tasks.
 * The speed getters and appendResults read the collected samples and counter readings afterwards,
 * and reset clears them at the next start.
 */
package app.video.test;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import app.core.CoreMediator;

import app.net.info.Clock;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.DataBlock;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ThroughputCollector {
    /**
     * Queue value that ends the consumer loop; updateLimits only queues progress values above the
     * previous best, so queued progress is always at least 1 and never equals this marker.
     */
    private static final Integer ABORT_MARKER = -999;
    /**
     * Upload stream i posts to entry i % 4, so six streams use entries 0, 1, 2, 3, 0, 1.
     */
    private static final String[] TEST_PATHS = {
        "/testfolder/ds3jhgs7_01.php",
        "/testfolder/ds3jhgs7_02.php",
        "/testfolder/ds3jhgs7_03.php",
        "/testfolder/ds3jhgs7_04.php"
    };

    // Sorts samples by speed, fastest first; nulls go last.
    private final Comparator<Sample> sampleComparator = new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
            if (a == null || b == null) {
                if (a == null && b == null) {
                    return 0;
                } else if (a == null) {
                    return 1;
                }
                return -1;
            }
            // Equal speeds compare as 0, and Arrays.sort on objects is stable, so equal-speed
            // buckets keep their time order.
            if (b.speedKbps == a.speedKbps) {
                return 0;
            }
            return (a.speedKbps > b.speedKbps) ? -1 : 1;
        }
    };

    /**
     * Receives what codes 101/201 (progress, payload int[3]) and 102, 103, 202, 203 (final status,
     * object lastResult).
     */
    private final Handler handler;
    /**
     * One record log per stream, indexed like tasks and threads; reset replaces all of them before
     * each run.
     */
    private final SampleBuffer[] buffers;
    private final NetworkTask[] tasks;
    private final Thread[] threads;
    private String logTag;

    /**
     * Highest progress percent queued so far this run; reset sets it to 0.
     */
    private int bestSpeed;
    /**
     * Monotonic start time, used only for the consumer's 20 s cap.
     */
    private long startTime;
    /**
     * Wall-clock start, written as the dt{} timestamp in appendResults.
     */
    private long startCounter;

    private int dataSize;
    private String testUrl;
    /**
     * Cached earliest record start across streams; 0 means not yet known, so lookups are repeated
     * until some stream has a record.
     */
    private long minStart;

    private boolean isDownload;
    private boolean running;

    /**
     * Streams still running; reset sets it to threadCount and onTaskFinished counts it down.
     */
    private int pendingTasks;
    private int resultCount;
    /**
     * Paired wall time and interface byte-counter readings; sampleCount is how many leading slots
     * hold data.
     */
    private long[] sampleTimes;
    private long[] sampleRxBytes;
    private int sampleCount;
    /**
     * End of the last window cut by buildSample; 0 until the first call seeds it with the earliest
     * start.
     */
    private long sampleCursor;
    /**
     * Upload only: bytes of the window just cut, reported with the next window so each upload
     * sample lags one window.
     */
    private int previousBytes;
    private Sample[] samples;
    /**
     * 150 reused Sample objects that buildBuckets overwrites with merged buckets on every speed
     * calculation.
     */
    private Sample[] samplePool;
    private int bucketCount;
    private ThroughputCalculationMethod calculationMethod;
    private int threadCount = 2;
    private final TestLimits limits = new TestLimits();
    /**
     * Carries progress values and the abort marker from producers to the consumer thread.
     */
    private final ArrayBlockingQueue<Integer> messageQueue;
    /**
     * Speed and error per slot as reported through onTaskFinished.
     */
    private int[] threadSpeeds;
    private String[] threadErrors;

    /**
     * Passed to every task; reset does not clear these lists or results, so they carry over from
     * earlier runs.
     */
    private ArrayList<String> serverNames;
    private Set<InetAddress> addresses;
    private final List<InterruptEvent> results;
    /**
     * Average of the last 15 samples from the latest reportSample, sent with the final status.
     */
    private int lastResult;

    public ThroughputCollector(Handler handler,
                               int threadCount,
                               ThroughputCalculationMethod calculationMethod,
                               boolean isDownload) {
        this.handler = handler;
        this.calculationMethod = calculationMethod;
        this.threadCount = threadCount;
        this.isDownload = isDownload;
        this.logTag = this.isDownload ? "RO.STCollectorDL" : "RO.STCollectorUL";
        this.buffers = new SampleBuffer[this.threadCount];
        this.tasks = new NetworkTask[this.threadCount];
        this.threads = new Thread[this.threadCount];
        this.threadSpeeds = new int[this.threadCount];
        this.threadErrors = new String[this.threadCount];
        // At most 150 counter readings and 150 samples are kept; later ones are dropped by the
        // bounds checks.
        this.sampleRxBytes = new long[150];
        this.sampleTimes = new long[150];
        this.samples = new Sample[150];
        this.samplePool = new Sample[150];
        for (int i = 0; i < this.samplePool.length; i++) {
            this.samplePool[i] = new Sample();
        }
        // Progress values rise strictly from 1 to 100, so at most 100 are queued per run, matching
        // this capacity.
        this.messageQueue = new ArrayBlockingQueue<Integer>(100);
        this.serverNames = new ArrayList<String>(threadCount);
        this.addresses = new HashSet<InetAddress>(threadCount);
        // Synchronized because the stream tasks and the consumer thread add to it.
        this.results = Collections.synchronizedList(new ArrayList<InterruptEvent>(threadCount));
    }

    private void startWorker() {
        // Only one consumer thread runs at a time; a second start while running reuses the
        // existing loop.
        if (this.running) {
            return;
        }
        Thread worker = new Thread(new Runnable() {
            public void run() {
                ThroughputCollector.this.runLoop();
            }
        });
        // Set before start(), so the new thread sees true on its first loop check.
        this.running = true;
        worker.start();
    }

    /**
     * Runs on the consumer thread from finish; cancels and interrupts every stream and clears its
     * slot so a later start can fill it again.
     */
    private void cleanUp() {
        Logger.log(this.logTag, "cleanUp()");
        for (int i = 0; i < this.threadCount; i++) {
            if (this.tasks[i] != null) {
                Logger.log(this.logTag, "interrupt task " + i);
                this.tasks[i].cancel();
                this.tasks[i] = null;
            }
            if (this.threads[i] != null) {
                try {
                    Logger.log(this.logTag, "interrupt thread " + i);
                    this.threads[i].interrupt();
                    this.threads[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Must run before the tasks are built, since each task is handed the fresh buffer for its
     * slot.
     */
    private void reset() {
        for (int i = 0; i < this.threadCount; i++) {
            this.buffers[i] = new SampleBuffer(2048);
        }
        Arrays.fill(this.sampleTimes, 0);
        Arrays.fill(this.sampleRxBytes, 0);
        Arrays.fill(this.samples, null);
        Arrays.fill(this.threadSpeeds, 0);
        Arrays.fill(this.threadErrors, null);
        this.sampleCount = 0;
        this.resultCount = 0;
        this.previousBytes = 0;
        this.pendingTasks = this.threadCount;
        this.bestSpeed = 0;
        this.sampleCursor = 0;
        this.minStart = 0;
        // Drops progress values or an abort marker left from a previous run, which would otherwise
        // end or skew the new one at once.
        this.messageQueue.clear();
    }

    /**
     * Despite the name, returns the time span from the earliest record start to the latest record
     * end over all streams, in the records' time unit.
     */
    private int getTransferredBytes() {
        return (int) (getLatestEnd() - getEarliestStart());
    }

    private long getEarliestStart() {
        // Once set, the cached value stays until reset, so a stream whose first record starts
        // earlier but arrives later is not taken into account.
        if (this.minStart > 0) {
            return this.minStart;
        }
        long result = 0;
        for (int i = 0; i < this.threadCount; i++) {
            long start = this.buffers[i].firstStart;
            if (start > 0 && (result == 0 || start < result)) {
                result = start;
            }
        }
        this.minStart = result;
        return result;
    }

    private long getLatestEnd() {
        long latestEnd = 0;
        for (int i = 0; i < this.threadCount; i++) {
            long lastEnd = this.buffers[i].lastEnd;
            if (lastEnd > 0 && (latestEnd == 0 || lastEnd > latestEnd)) {
                latestEnd = lastEnd;
            }
        }
        return latestEnd;
    }

    /**
     * Cuts one window from sampleCursor: each stream gives its first unconsumed record ending at
     * least 100 ms after the cursor, the window ends at the latest of these, and all records
     * ending by then are summed. Example: cursor 1000, stream A ends at 1050, 1120, 1200 and
     * stream B at 1080, 1150; A gives 1120, B gives 1150, the window is 1150, four records are
     * summed, duration 150, and the cursor moves to 1150.
     */
    private Sample buildSample() {
        int bytes = 0;
        if (this.sampleCursor == 0) {
            this.sampleCursor = getEarliestStart();
        }
        long latest = 0;
        for (int i = 0; i < this.threadCount; i++) {
            long t = firstSampleAtOrAfter(this.buffers[i], this.sampleCursor, 100);
            // Both checks together keep the maximum, since every returned value is 0 or a record
            // end.
            if (latest == 0) {
                latest = t;
            }
            if (t > latest) {
                latest = t;
            }
        }
        // No stream has a record 100 ms past the cursor yet, so no sample is produced and nothing
        // is consumed.
        if (latest <= 0) {
            return null;
        }
        for (int i = 0; i < this.threadCount; i++) {
            SampleBuffer buffer = this.buffers[i];
            int count = buffer.count;
            // Advancing each buffer's cursor marks the records as counted, so no byte is counted
            // in two windows.
            while (buffer.cursor < count && buffer.endTimes[buffer.cursor] <= latest) {
                bytes += buffer.byteCounts[buffer.cursor];
                buffer.cursor++;
            }
        }
        // Since the chosen end is at least 100 ms after the cursor, duration is at least 100 here.
        int duration = (int) (latest - this.sampleCursor);
        Sample result = new Sample();
        if (this.isDownload) {
            result.set(duration, bytes);
        } else {
            // The upload sample takes the previous window's bytes over this window's duration;
            // addLastUploadSample later reports the bytes kept back.
            result.set(duration, this.previousBytes);
            this.previousBytes = bytes;
        }
        if (duration > 0) {
            this.sampleCursor = latest;
        }
        return result;
    }

    /**
     * An upload's last window: the bytes written but not yet counted (those of the last sample's
     * window and the records after it), over the time up to the streams' last record, the
     * server's answer. Without it a small upload, written within one 100 ms window, has no sample.
     */
    private void addLastUploadSample() {
        int bytes = this.previousBytes;
        for (int i = 0; i < this.threadCount; i++) {
            SampleBuffer buffer = this.buffers[i];
            for (; buffer.cursor < buffer.count; buffer.cursor++) {
                bytes += buffer.byteCounts[buffer.cursor];
            }
        }
        // Falls back to the earliest start when no window was ever cut.
        long start = this.sampleCursor > 0 ? this.sampleCursor : getEarliestStart();
        if (bytes > 0 && this.resultCount < this.samples.length) {
            this.samples[this.resultCount] = new Sample();
            this.samples[this.resultCount++].set((int) (getLatestEnd() - start), bytes);
        }
    }

    /**
     * Merges consecutive samples into buckets of at least 200 ms with some bytes, and always
     * closes one at the last sample. Example: (100 ms, 1000 B), (150 ms, 0 B), (120 ms, 2000 B)
     * give buckets (250, 1000) and (120, 2000), and 370 ms is returned. Bucket count never exceeds
     * resultCount, so it fits the pool.
     */
    private int buildBuckets() {
        this.bucketCount = 0;
        int totalDuration = 0;
        int bucketDuration = 0;
        int bucketBytes = 0;
        for (int i = 0; i < this.resultCount; i++) {
            Sample sample = this.samples[i];
            totalDuration += sample.durationMs;
            bucketDuration += sample.durationMs;
            bucketBytes += sample.byteCount;
            boolean bucketReady = (bucketDuration >= 200 && bucketBytes > 0)
                    || i == this.resultCount - 1;
            if (bucketReady) {
                this.samplePool[this.bucketCount].set(bucketDuration, bucketBytes);
                this.bucketCount++;
                bucketDuration = 0;
                bucketBytes = 0;
            }
        }
        return totalDuration;
    }

    /**
     * Upload first adds its final sample so the last average and later getters include it; the
     * status message is sent before streams are cancelled.
     */
    private void finish() {
        Logger.log(this.logTag, "done()");
        if (!this.isDownload) {
            addLastUploadSample();
        }
        int status = 0;
        // 103/203 when some stream reported a positive speed, 102/202 otherwise.
        if (getThreadSpeed() > 0) {
            status = this.isDownload ? 103 : 203;
        } else {
            status = this.isDownload ? 102 : 202;
        }
        this.handler.obtainMessage(status, Integer.valueOf(this.lastResult)).sendToTarget();
        cleanUp();
    }

    /**
     * Consumer of the message queue on its own thread. Limits and the 20 s cap are checked only
     * after a second passes with no queued value; an upload at its data limit ends when its
     * streams have the server's answer. An interrupt during poll is swallowed and clears the
     * interrupt flag, so it does not end the loop by itself.
     */
    private void runLoop() {
        Thread worker = Thread.currentThread();
        // Ends on an interrupt seen at the loop check, on the abort marker, or on a reached limit;
        // running is cleared afterwards so a later start can launch a new thread.
        while (this.running && !worker.isInterrupted()) {
            try {
                Integer speed = this.messageQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (speed == null) {
                    int duration = (int) (Clock.elapsedRealtime() - this.startTime);
                    updateLimits();
                    // && binds tighter than ||: download ends on any limit, upload only on the
                    // duration limit without the data limit, and both end once 20 s of wall time
                    // pass.
                    if (this.limits.isAnyLimitReached() && (this.isDownload || !this.limits.isDataLimitReached())
                            || duration > 20000) {
                        // Recorded before finish so the reason is in results when the final status
                        // arrives.
                        this.results.add(buildResult(duration, this.limits));
                        finish();
                        break;
                    }
                } else if (ABORT_MARKER.equals(speed)) {
                    finish();
                    break;
                }
                // Reached only for a progress value; a timed-out poll that ended nothing just
                // loops again.
                if (speed != null) {
                    reportSample(speed.intValue());
                }
            } catch (Exception e) {
            }
        }
        this.running = false;
    }

    /**
     * Order matters: reset builds the buffers the tasks receive, and the consumer is running
     * before any stream can queue progress.
     */
    public void startUpload(String url, int size) {
        Logger.log(this.logTag, "upload");
        this.startCounter = Clock.now();
        this.startTime = Clock.elapsedRealtime();
        reset();
        startWorker();
        this.dataSize = size;
        // Only the URL reported by getUrl; the streams post to the paths below.
        this.testUrl = url + "/testfolder/ds3jhgs7.php";
        for (int i = 0; i < this.threadCount; i++) {
            String target = url + TEST_PATHS[i % TEST_PATHS.length];
            this.tasks[i] = new UploadTask(this, this.buffers[i], target, this.serverNames, this.addresses, this.results);
            this.threads[i] = new Thread(this.tasks[i]);
        }
        // Every thread is created before any starts, so all slots are filled before the first
        // stream calls back.
        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i].start();
        }
    }

    public String getUrl() {
        return this.testUrl;
    }

    public ArrayList<String> getServerNames() {
        return this.serverNames;
    }

    public Set<InetAddress> getAddresses() {
        return this.addresses;
    }

    public List<InterruptEvent> getResults() {
        return this.results;
    }

    /**
     * put blocks while the queue is full; if no consumer runs, the marker waits until reset clears
     * it.
     */
    public void stop() {
        try {
            this.messageQueue.put(ABORT_MARKER);
        } catch (Exception ignored) {
        }
    }

    /**
     * Package-level check that also refreshes progress, so calling it can queue a progress value.
     */
    boolean isLimitReached() {
        updateLimits();
        return this.limits.isAnyLimitReached();
    }

    /**
     * Refreshes the limits from the stream records: 10 s of recorded span or dataSize bytes, and
     * queues the progress percent when it rises.
     */
    void updateLimits() {
        this.limits.dataLimit = this.dataSize;
        this.limits.durationLimit = 10000;
        // Span from first record start to last record end, not wall time since start.
        int duration = getTransferredBytes();
        int bytes = getTotalBytes();
        int speed = progressPercent(duration, bytes);
        if (speed > this.bestSpeed) {
            this.bestSpeed = speed;
            try {
                // offer returns false on a full queue, so that progress value is dropped but
                // bestSpeed still advances.
                this.messageQueue.offer(Integer.valueOf(speed));
            } catch (Exception ignored) {
            }
        }
        this.limits.bytesTransferred = bytes;
        this.limits.elapsedMs = duration;
    }

    public int getTotalBytes() {
        int result = 0;
        for (int i = 0; i < this.threadCount; i++) {
            result += this.buffers[i].totalBytes;
        }
        return result;
    }

    /**
     * The first positive report fills every zero slot, so each slot holds that same speed and this
     * returns it, or 0 when no stream reported one.
     */
    public int getThreadSpeed() {
        int result = 0;
        for (int value : this.threadSpeeds) {
            result = value > 0 ? value : 0;
        }
        return result;
    }

    /**
     * Returns the error stored with that first positive report, or an empty string when none was
     * stored.
     */
    public String getLastError() {
        String result = null;
        for (String value : this.threadErrors) {
            if (value != null) {
                result = value;
            }
        }
        return result == null ? "" : result;
    }

    public int getSpeed() {
        return selectSpeed(-1);
    }

    /**
     * Plain kbit/s over all samples, with no minimum duration.
     */
    public int getAverageSpeed() {
        return averageSpeed(this.samples, 0, this.resultCount, -1);
    }

    public int getSpeedBest10Worst40() {
        return speedBest10Worst40(-1);
    }

    public int getSpeedBest10Worst30() {
        return speedBest10Worst30(-1);
    }

    private int speedBest10Worst30(int minDuration) {
        return trimmedSpeed(0.1d, 0.3d, minDuration);
    }

    /**
     * Consumer-thread step per progress value: cuts one window, logs a counter reading with it,
     * and posts the progress, the recent average and the selected speed.
     */
    private void reportSample(int progress) {
        Sample sample = buildSample();
        if (sample != null) {
            // Reading and sample are stored separately, each dropped once its 150 slots are full.
            if (this.sampleCount >= 0 && this.sampleCount < this.sampleTimes.length) {
                this.sampleTimes[this.sampleCount] = Clock.elapsedRealtime();
                if (this.isDownload) {
                    this.sampleRxBytes[this.sampleCount] = TrafficStats.getTotalRxBytes();
                } else {
                    this.sampleRxBytes[this.sampleCount] = TrafficStats.getTotalTxBytes();
                }
                this.sampleCount++;
            }
            if (this.resultCount >= 0 && this.resultCount < this.samples.length) {
                this.samples[this.resultCount] = sample;
                this.resultCount++;
            }
            int skipMs = 0;
            if (!this.isDownload) {
                skipMs = 750;
            }
            // Indices resultCount-15 to resultCount cover the last 15 samples, since the slot at
            // resultCount is still empty; upload divides by at least 750 ms.
            this.lastResult = averageSpeed(this.samples, this.resultCount - 15, this.resultCount, skipMs);
            int result = selectSpeed(skipMs);
            // Payload order: progress percent, average of the last 15 samples, speed by the chosen
            // calculation method.
            int[] payload = {progress, this.lastResult, result};
            int what = this.isDownload ? 101 : 201;
            this.handler.obtainMessage(what, payload).sendToTarget();
        }
    }

    /**
     * Shift by 20 floors bytes to MiB: 15,000,000 gives 14.
     */
    public int getSizeMb() {
        return this.dataSize >> 20;
    }

    /**
     * Every stream gets the same URL; the order of reset, consumer start and thread creation
     * matches startUpload.
     */
    public void startDownload(String url, int size) {
        this.startCounter = Clock.now();
        this.startTime = Clock.elapsedRealtime();
        this.testUrl = url;
        reset();
        startWorker();
        this.dataSize = size;
        for (int i = 0; i < this.threadCount; i++) {
            this.tasks[i] = new MultiDownloadTask(this, this.buffers[i], url, this.serverNames, this.addresses, this.results);
            this.threads[i] = new Thread(this.tasks[i]);
        }
        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i].start();
        }
    }

    private int speedBest10Worst40(int minDuration) {
        return trimmedSpeed(0.1d, 0.4d, minDuration);
    }

    /**
     * Synchronized because streams finish on their own threads and share pendingTasks and the
     * speed arrays.
     */
    synchronized void onTaskFinished(int speed, String error) {
        if (speed > 0) {
            // Every slot still at zero takes this speed and error, so only the first positive
            // report is kept.
            for (int i = 0; i < this.threadCount; i++) {
                if (this.threadSpeeds[i] == 0) {
                    this.threadSpeeds[i] = speed;
                    this.threadErrors[i] = error;
                }
            }
        }
        this.pendingTasks--;
        if (this.pendingTasks <= 0) {
            try {
                // The last stream to finish queues the abort marker, which ends the consumer
                // through finish.
                this.messageQueue.put(ABORT_MARKER);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Format is mul{threads#span#totalBytes|first#last#count#delay#bytes...}, one | group per
     * stream.
     */
    private void appendDebugInfo(StringBuilder sb) {
        sb.append("mul{");
        sb.append(this.threadCount);
        sb.append("#");
        sb.append(getTransferredBytes());
        sb.append("#");
        sb.append(getTotalBytes());
        for (int i = 0; i < this.threadCount; i++) {
            sb.append("|");
            sb.append(this.buffers[i].firstStart);
            sb.append("#");
            sb.append(this.buffers[i].lastEnd);
            sb.append("#");
            sb.append(this.buffers[i].count);
            sb.append("#");
            sb.append(this.buffers[i].totalDelay);
            sb.append("#");
            sb.append(this.buffers[i].totalBytes);
        }
        sb.append("}");
    }

    /**
     * Percent is the larger of time progress over 10 s and byte progress over dataSize, capped at
     * 100. Example: 2500 ms span and 5 MB of 10 MB give max(25, 50) = 50.
     */
    private int progressPercent(int elapsedMs, int bytes) {
        int result = (int) ((elapsedMs * 100.0d) / 10000.0d);
        result = Math.max(result, (int) ((bytes * 100.0d) / this.dataSize));
        return Math.min(100, Math.min(100, result));
    }

    /**
     * Appends a reading at the next free slot; readings past 150 are dropped.
     */
    void addSample(long time, long bytes) {
        if (this.sampleCount >= 0 && this.sampleCount < this.sampleTimes.length) {
            this.sampleTimes[this.sampleCount] = time;
            this.sampleRxBytes[this.sampleCount] = bytes;
            this.sampleCount++;
        }
    }

    /**
     * Writes only into an empty slot and raises sampleCount to cover it, so readings may arrive
     * out of order.
     */
    void addSampleAt(int index, long time, long bytes) {
        if (index >= 0 && index < this.sampleRxBytes.length && this.sampleRxBytes[index] == 0) {
            this.sampleTimes[index] = time;
            this.sampleRxBytes[index] = bytes;
            this.sampleCount = Math.max(this.sampleCount, index + 1);
        }
    }

    /**
     * Both trimmed methods use 10% as the fastest share skipped; any other method is the plain
     * average with no minimum duration.
     */
    private int selectSpeed(int minDuration) {
        switch (this.calculationMethod) {
            case SKIP_BEST10_WORST40:
                return speedBest10Worst40(minDuration);
            case SKIP_BEST10_WORST30:
                return speedBest10Worst30(minDuration);
            default:
                return getAverageSpeed();
        }
    }

    /**
     * Bytes times 8 over milliseconds is kbit/s: 125,000 B in 1000 ms gives 1000. The loop treats
     * to as inclusive and skips empty slots; a negative from starts at 0.
     */
    private static int averageSpeed(Sample[] samples, int from, int to, int minDuration) {
        int totalDuration = 0;
        int totalBytes = 0;
        for (int i = Math.max(0, from); i <= Math.min(samples.length - 1, to); i++) {
            Sample sample = samples[i];
            if (sample != null) {
                totalDuration += sample.durationMs;
                totalBytes += sample.byteCount;
            }
        }
        // A positive minimum stops short windows from inflating the rate: 300 ms with a 750 ms
        // floor divides by 750.
        totalDuration = Math.max(totalDuration, minDuration);
        if (totalDuration > 0) {
            return (int) ((totalBytes * 8.0d) / totalDuration);
        }
        return 0;
    }

    private int trimmedSpeed(double from, double to, int minDuration) {
        int totalDuration = buildBuckets();
        // With fewer than 10 buckets there is too little to trim, so the plain average with the
        // minimum duration is used.
        if (this.bucketCount < 10) {
            return averageSpeed(this.samples, 0, this.resultCount, minDuration);
        }
        Sample[] sorted = new Sample[this.bucketCount];
        System.arraycopy(this.samplePool, 0, sorted, 0, this.bucketCount);
        Arrays.sort(sorted, this.sampleComparator);
        return trimmedSpeedSorted(sorted, totalDuration, from, to);
    }

    /**
     * Skips the fastest buckets until their time reaches from of the total, then sums buckets
     * until the window (1 - from - to of the total) is filled. Example: 2000 ms total, 0.1 and
     * 0.4, ten 200 ms buckets: the first is skipped, the next five fill 1000 ms and give the rate.
     */
    private static int trimmedSpeedSorted(Sample[] sorted, int totalDuration, double from, double to) {
        float duration = totalDuration;
        int skipDuration = (int) (from * duration);
        int windowDuration = (int) ((1 - from - to) * duration);
        boolean skipping = skipDuration > 0;
        int durationSum = 0;
        int bytesSum = 0;
        int i = 0;
        int count = sorted.length;
        for (int j = 0; j < count; j++) {
            Sample sample = sorted[j];
            if (skipping) {
                i += sample.durationMs;
                // The bucket that crosses the skip threshold is skipped as well, not counted.
                if (i >= skipDuration) {
                    skipping = false;
                }
            } else {
                durationSum += sample.durationMs;
                bytesSum += sample.byteCount;
                if (durationSum >= windowDuration) {
                    break;
                }
            }
        }
        if (durationSum > 0) {
            return (int) ((bytesSum * 8.0d) / durationSum);
        }
        return 0;
    }

    /**
     * Scans from the buffer's cursor for the first record ending at least minDurationMs after
     * since; 0 means none yet.
     */
    private static long firstSampleAtOrAfter(SampleBuffer buffer, long since, int minDurationMs) {
        for (int i = buffer.cursor; i < buffer.count; i++) {
            if ((int) (buffer.endTimes[i] - since) >= minDurationMs) {
                return buffer.endTimes[i];
            }
        }
        return 0;
    }

    /**
     * Data limit takes priority over the duration limit; when neither holds, the 20 s cap ended
     * the run and wall-clock time is reported against 20000.
     */
    private InterruptEvent buildResult(int elapsedTime, TestLimits limits) {
        InterruptEvent result;
        if (limits.isDataLimitReached()) {
            result = new InterruptEvent(InterruptEvent.InterruptReason.DATA_LIMIT_REACHED);
            result.setExtras(Integer.valueOf(limits.bytesTransferred), Integer.valueOf(limits.dataLimit));
        } else if (limits.isDurationLimitReached()) {
            result = new InterruptEvent(InterruptEvent.InterruptReason.DURATION_LIMIT_REACHED);
            result.setExtras(Integer.valueOf(limits.elapsedMs), Integer.valueOf(limits.durationLimit));
        } else {
            result = new InterruptEvent(InterruptEvent.InterruptReason.DURATION_LIMIT_REACHED);
            result.setExtras(Integer.valueOf(elapsedTime), Integer.valueOf(20000));
        }
        return result;
    }

    /**
     * Appends debug info, the start timestamp and a table of four parallel columns, each a Base64
     * block of big-endian values written by DataOutputStream.
     */
    public void appendResults(StringBuilder sb) {
        String tableName;
        ByteArrayOutputStream delayBytes;
        ByteArrayOutputStream bufBytes;
        ByteArrayOutputStream apiBytes;
        ByteArrayOutputStream bufRequestedBytes;
        DataOutputStream delayOut;
        DataOutputStream bufOut;
        DataOutputStream apiOut;
        DataOutputStream bufRequestedOut;
        int bufSize;
        int offset;
        int offset2;
        appendDebugInfo(sb);
        delayBytes = null;
        bufBytes = null;
        apiBytes = null;
        bufRequestedBytes = null;
        delayOut = null;
        bufOut = null;
        apiOut = null;
        bufRequestedOut = null;

        try {
            boolean isDownload2 = this.isDownload;
            tableName = isDownload2 ? "TableDL" : "TableUL";
            offset2 = isDownload2 ? 0 : 2;
            // Four leading rows, one row per sample, plus two trailing rows for upload.
            int rows = offset2 + 4 + this.resultCount;
            sb.append("dt{");
            sb.append(DateFormatter.formatTimestamp(this.startCounter));
            sb.append("}");
            bufSize = rows * 4;
            delayBytes = new ByteArrayOutputStream(rows * 2);
            bufBytes = new ByteArrayOutputStream(bufSize);
            apiBytes = new ByteArrayOutputStream(bufSize);
            bufRequestedBytes = new ByteArrayOutputStream(bufSize);
            delayOut = new DataOutputStream(delayBytes);
            bufOut = new DataOutputStream(bufBytes);
            apiOut = new DataOutputStream(apiBytes);
            bufRequestedOut = new DataOutputStream(bufRequestedBytes);
            // Leading rows: deltas between the first traffic counter readings
            for (int i = 1; i < 5; i++) {
                // Leading rows come from the first five readings, whether or not they were filled.
                offset = (int) (this.sampleTimes[i] - this.sampleTimes[i - 1]);
                int drxBuf = (int) (this.sampleRxBytes[i] - this.sampleRxBytes[i - 1]);
                // writeShort keeps only the low 16 bits, matching the ui16 column.
                delayOut.writeShort(offset);
                bufOut.writeInt(0);
                apiOut.writeInt(drxBuf);
                // Constant per direction: 1024 for upload, 131072 for download.
                bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
            }
            for (int i = 0; i < this.resultCount; i++) {
                Sample sample = this.samples[i];
                delayOut.writeShort(sample.durationMs);
                bufOut.writeInt(sample.byteCount);
                // Sample row i pairs with the counter change between readings i+4 and i+5, or 0
                // when reading i+5 is not present.
                int dRxApi = i + 5;
                int apiBytesValue = 0;
                if (dRxApi > 0 && dRxApi < this.sampleCount) {
                    apiBytesValue = (int) (this.sampleRxBytes[dRxApi] - this.sampleRxBytes[dRxApi - 1]);
                }
                apiOut.writeInt(apiBytesValue);
                bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
            }
            // Upload adds two trailing rows for the last counter readings
            if (!this.isDownload) {
                // Uses the second-last and last readings only when they come after the sample
                // rows; otherwise zero rows keep the row count fixed.
                int maxDelayIndex = this.sampleCount - 2;
                if (maxDelayIndex > this.resultCount && maxDelayIndex > 0) {
                    delayOut.writeShort((int) (this.sampleTimes[maxDelayIndex] - this.sampleTimes[maxDelayIndex - 1]));
                    bufOut.writeInt((int) (this.sampleRxBytes[maxDelayIndex] - this.sampleRxBytes[maxDelayIndex - 1]));
                    // API values -1 and -2 mark the two trailing upload rows.
                    apiOut.writeInt(-1);
                    bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
                } else {
                    delayOut.writeShort(0);
                    bufOut.writeInt(0);
                    apiOut.writeInt(-1);
                    bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
                }

                maxDelayIndex = this.sampleCount - 1;
                if (maxDelayIndex > this.resultCount && maxDelayIndex > 0) {
                    delayOut.writeShort((int) (this.sampleTimes[maxDelayIndex] - this.sampleTimes[maxDelayIndex - 1]));
                    bufOut.writeInt((int) (this.sampleRxBytes[maxDelayIndex] - this.sampleRxBytes[maxDelayIndex - 1]));
                    apiOut.writeInt(-2);
                    bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
                } else {
                    delayOut.writeShort(0);
                    bufOut.writeInt(0);
                    apiOut.writeInt(-2);
                    bufRequestedOut.writeInt(offset2 == 2 ? 1024 : 131072);
                }
            }

            delayOut.flush();
            bufOut.flush();
            apiOut.flush();
            bufRequestedOut.flush();
            DataBlock table = new DataBlock(tableName, this.resultCount, 4, offset2);
            table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(delayBytes.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(bufBytes.toByteArray(), Base64.NO_WRAP));
            table.addColumn("API", "bytes", "i32", Base64.encodeToString(apiBytes.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(bufRequestedBytes.toByteArray(), Base64.NO_WRAP));
            table.appendTo(sb);
        } catch (Exception e) {
            CoreMediator.logException(e);
        } finally {
            ByteUtils.closeQuietly(apiBytes);
            ByteUtils.closeQuietly(bufBytes);
            ByteUtils.closeQuietly(bufRequestedBytes);
            ByteUtils.closeQuietly(delayBytes);
            ByteUtils.closeQuietly(apiOut);
            ByteUtils.closeQuietly(bufOut);
            ByteUtils.closeQuietly(bufRequestedOut);
            ByteUtils.closeQuietly(delayOut);
        }
    }

    public int getSlotCount() {
        return 10;
    }

    /**
     * Per-stream append-only record log written by that stream's task; cursor marks how far the
     * consumer has summed.
     */
    public class SampleBuffer {
        long[] startTimes;
        int[] byteCounts;
        long[] endTimes;
        int capacity;
        int count;
        long firstStart;
        long lastEnd;
        int totalBytes;
        int totalDelay;
        int cursor;

        SampleBuffer(int capacity) {
            this.capacity = capacity;
            this.startTimes = new long[this.capacity];
            this.endTimes = new long[this.capacity];
            this.byteCounts = new int[this.capacity];
        }

        public void addSample(long start, long end, int bytes) {
            // Full arrays double: 2048 slots become 4096 with the old records copied.
            if (this.count >= this.capacity) {
                int newSize = this.capacity * 2;
                long[] newStarts = new long[newSize];
                System.arraycopy(this.startTimes, 0, newStarts, 0, this.startTimes.length);
                this.startTimes = newStarts;
                long[] newEnds = new long[newSize];
                System.arraycopy(this.endTimes, 0, newEnds, 0, this.endTimes.length);
                this.endTimes = newEnds;
                int[] newCounts = new int[newSize];
                System.arraycopy(this.byteCounts, 0, newCounts, 0, this.byteCounts.length);
                this.byteCounts = newCounts;
                this.capacity = newSize;
            }
            this.startTimes[this.count] = start;
            this.endTimes[this.count] = end;
            this.byteCounts[this.count] = bytes;
            this.totalBytes += bytes;
            this.totalDelay += (int) (end - start);
            // A start of 0 counts as unset, so the next record's start becomes firstStart.
            if (this.firstStart == 0) {
                this.firstStart = start;
            }
            this.lastEnd = end;
            this.count++;
        }
    }

    /**
     * Values are refreshed by updateLimits before each check; reaching means at least the limit,
     * so a zero limit counts as reached.
     */
    class TestLimits {
        int bytesTransferred = 0;
        int dataLimit = 0;
        int elapsedMs = 0;
        int durationLimit = 0;

        boolean isDurationLimitReached() {
            return this.elapsedMs >= this.durationLimit;
        }

        boolean isDataLimitReached() {
            return this.bytesTransferred >= this.dataLimit;
        }

        boolean isAnyLimitReached() {
            return isDurationLimitReached() || isDataLimitReached();
        }
    }

    /**
     * One window or bucket; speedKbps is kept in step by set and used only for sorting.
     */
    private class Sample {
        private int byteCount;
        private int durationMs;
        private int speedKbps;

        Sample() {
        }

        void computeSpeed() {
            // Same kbit/s formula as averageSpeed; a zero duration gives 0 instead of dividing.
            this.speedKbps = this.durationMs > 0 ? (int) ((this.byteCount * 8.0d) / this.durationMs) : 0;
        }

        void set(int durationMs, int byteCount) {
            this.durationMs = durationMs;
            this.byteCount = byteCount;
            computeSpeed();
        }
    }
}
