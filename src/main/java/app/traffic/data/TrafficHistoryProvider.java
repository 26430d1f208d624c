/*
 * Serves traffic history through one shared instance. Per-app summaries, per-day records split by
 * location, and per-day radio-technology totals are each built on an AsyncTask on the shared
 * thread pool. Each result is handed to a caller-supplied callback when its task finishes. The
 * summary path picks its task type by the kind of recorder the core reports. The cached variant
 * reuses the base task's callback, time range and delivery, but loads from the network-stats
 * recorder. Synchronous helpers pick a counter set from a record, pick a byte count by direction
 * and connection, and fold records within a time window into one.
 */
package app.traffic.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.core.CoreMediator;
import app.core.NetworkTimeTotals;
import app.core.RoMonitor;
import app.datalimit.DataLimit.DataConnection;
import app.datalimit.DataLimit.DataDirection;
import app.datalimit.UsageLimit;
import app.traffic.LocationTraffic;
import app.traffic.LocationTraffic.Place;
import app.net.info.Clock;
import app.net.NetworkTypes.CellGeneration;
import app.radio.trace.RatSample;
import app.radio.trace.RatTrace;
import app.radio.trace.TrafficCounters;

import com.tm.netperform.AsyncTaskRequest;
import com.tm.netperform.DateFormatter;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

public final class TrafficHistoryProvider
{
    /**
     * Created lazily by the synchronized getter, so concurrent first calls still yield a single
     * instance.
     */
    private static TrafficHistoryProvider instance;

    private TrafficHistoryProvider()
    {
    }

    public static synchronized TrafficHistoryProvider getInstance()
    {
        if (instance == null)
        {
            instance = new TrafficHistoryProvider();
        }

        return instance;
    }

    /**
     * Returns null without starting anything when no core is available. A LegacyTrafficRecorder
     * gets the SummaryTask that reads per-uid traces. Every other recorder is cast to
     * NetworkStatsTrafficRecorder and gets CachedSummaryTask.
     */
    @SuppressLint("NewApi")
    public synchronized DataRequest requestSummary(final SummaryCallback cb, final long startTime, final long endTime)
    {
        AsyncTask task = null;
        RoMonitor sc = CoreMediator.getCore();
        if (sc != null)
        {
            TrafficRecorder dao = sc.getTraceStore();
            if (dao instanceof LegacyTrafficRecorder)
            {
                task = new SummaryTask((LegacyTrafficRecorder)dao, cb, startTime, endTime);
            }
            else
            {
                task = new CachedSummaryTask((NetworkStatsTrafficRecorder)dao, cb, startTime, endTime);
            }
            executeTask(task);
            return new AsyncTaskRequest(task);
        }
        return null;
    }

    /**
     * Always returns a request, even when no core exists; that case is handled inside the task,
     * which then delivers an empty list.
     */
    public synchronized DataRequest requestTrafficList(TrafficListCallback cb, long startTime, long endTime)
    {
        TrafficListTask task = new TrafficListTask(cb, startTime, endTime);
        executeTask(task);
        return new AsyncTaskRequest(task);
    }

    /**
     * Returns the record's own counter object, so changes to the result change the record. Any
     * filter without its own case falls back to the total.
     */
    public TrafficCounters selectTotals(final TrafficRecord record, final UsageLimit.LimitLocation filter)
    {
        TrafficCounters traffic = new TrafficCounters();
        switch (filter)
        {
            case TOTAL:
                traffic = record.getTotal();
                break;
            case ROAMING:
                traffic = record.getRoaming();
                break;
            case NON_ROAMING:
                traffic = record.getNonRoaming();
                break;
            case HOME:
                traffic = record.getHome();
                break;
            case WORK:
                traffic = record.getWork();
                break;
            default:
                traffic = record.getTotal();
                break;
        }
        return traffic;
    }

    /**
     * Only RX and TX select a single direction; any other direction, including null, sums both.
     * Only MOBILE reads mobile counters, and every other connection reads wifi. Example: a
     * combined direction with MOBILE, mobileRx 400 and mobileTx 100 returns 500.
     */
    public long selectBytes(final TrafficCounters totals, final DataDirection direction, final DataConnection connection)
    {
        long ret = 0;
        if (direction == DataDirection.RX)
        {
            ret = (connection == DataConnection.MOBILE) ? totals.mobileRx : totals.wifiRx;
        }
        else if (direction == DataDirection.TX)
        {
            ret = (connection == DataConnection.MOBILE) ? totals.mobileTx : totals.wifiTx;
        }
        else
        {
            ret = (connection == DataConnection.MOBILE) ? totals.mobileRx + totals.mobileTx : totals.wifiRx + totals.wifiTx;
        }
        return ret;
    }

    /**
     * Keeps records whose timestamp lies in start to end, with both ends included, and adds their
     * counters into one new record. That record's timestamp is the first kept nonzero timestamp. A
     * null list, or one with nothing in range, yields a fresh record.
     */
    public TrafficRecord filterRecords(final List<TrafficRecord> records, final long start, final long end)
    {
        final TrafficRecord result = new TrafficRecord();
        if (records != null)
        {
            for (TrafficRecord record : records)
            {
                long ts = record.timestamp;
                if (ts >= start && ts <= end)
                {
                    result.mergeFrom(record);
                }
            }
        }
        return result;
    }

    /**
     * A rejected task is dropped without notice, yet the caller still receives a request wrapping
     * it.
     */
    private void executeTask(final AsyncTask task)
    {
        try
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (final RejectedExecutionException e)
        {
            // executor is saturated; the request is dropped
        }
    }

    /**
     * Starts the task directly rather than through executeTask, so a RejectedExecutionException
     * reaches the caller.
     */
    public DataRequest requestDailyHistory(final int days, final NetPerformData.RadioAccessTechnology filter, final DailyHistoryCallback cb)
    {
        final DailyHistoryTask task = new DailyHistoryTask(days, filter, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return new AsyncTaskRequest(task);
    }

    /**
     * Maps each day start to radio-technology totals for the requested number of days. The TreeMap
     * keeps keys ascending, so the oldest day comes first.
     */
    static class DailyHistoryTask extends
                                  AsyncTask<Void, Void, TreeMap<Long, NetworkTimeTotals>>
    {

        private int days;

        private NetPerformData.RadioAccessTechnology technology;

        private TrafficHistoryProvider.DailyHistoryCallback callback;


        DailyHistoryTask(final int days, final NetPerformData.RadioAccessTechnology technology, final TrafficHistoryProvider.DailyHistoryCallback callback)
        {
            this.days = days;
            this.technology = technology;
            this.callback = callback;
        }

        /**
         * Reached from onPostExecute, so the callback gets the map only after background
         * collection has finished.
         */
        protected void deliverResult(final TreeMap<Long, NetworkTimeTotals> result)
        {
            super.onPostExecute(result);
            callback.onDailyResult(result);
        }

        @Override
        protected TreeMap<Long, NetworkTimeTotals> doInBackground(final Void... params)
        {
            return collectDailyUsage(params);
        }

        @Override
        protected void onPostExecute(final TreeMap<Long, NetworkTimeTotals> result)
        {
            deliverResult(result);
        }

        /**
         * Only samples whose timestamp equals a day key exactly are counted. Entries at any other
         * time, or outside the created days, are ignored.
         */
        protected TreeMap<Long, NetworkTimeTotals> collectDailyUsage(final Void... params)
        {
            TreeMap<Long, NetworkTimeTotals> result = createEmptyDays();

            List<RatSample> entries = RatTrace.getEntries(days);
            for (RatSample entry : entries)
            {
                if (result.containsKey(entry.timestamp))
                {
                    addSample(result.get(entry.timestamp), entry);
                }
            }
            return result;
        }

        // one empty bucket per day, going back from the start of today
        private TreeMap<Long, NetworkTimeTotals> createEmptyDays()
        {
            // Keys step back by 24 * 3600 * 1000 = 86,400,000, one day in milliseconds. Example:
            // days = 3 gives today's start, yesterday's and the day before. Zero or fewer days
            // gives an empty map, so nothing gets collected.
            long now = Clock.now();
            long ts = DateFormatter.startOfDay(now);
            TreeMap<Long, NetworkTimeTotals> result = new TreeMap<>();
            for (int i = 0; i < days; i++)
            {
                result.put(ts, new NetworkTimeTotals());
                ts -= 24 * 3600 * 1000;
            }
            return result;
        }

        /**
         * MOBILE_ONLY adds every sample except the wifi class, and MOBILE_AND_WIFI adds every
         * sample. Any other technology adds nothing. The value added under the radio type is the
         * sample's duration.
         */
        private void addSample(final NetworkTimeTotals result, final RatSample sample)
        {
            switch (technology)
            {
                case MOBILE_ONLY:
                    if (sample.getRadioType() != CellGeneration.CLASS_WIFI)
                    {
                        result.addBytes(sample.getRadioType(), sample.duration);
                    }
                    break;
                case MOBILE_AND_WIFI:
                    result.addBytes(sample.getRadioType(), sample.duration);
                    break;
            }
        }
    }

    public interface DailyHistoryCallback
    {
        void onDailyResult(final TreeMap<Long, NetworkTimeTotals> result);
    }

    /**
     * One row of history: a timestamp plus counter sets for all traffic and for roaming,
     * non-roaming, work, home and spent-out traffic.
     */
    public static class TrafficRecord
    {
        /**
         * Zero means unset; mergeFrom copies the incoming timestamp only while this is still zero.
         */
        long timestamp = 0;

        long count = 1;

        TrafficCounters total = new TrafficCounters();

        TrafficCounters roaming = new TrafficCounters();

        TrafficCounters nonRoaming = new TrafficCounters();

        TrafficCounters work = new TrafficCounters();

        TrafficCounters home = new TrafficCounters();

        TrafficCounters spentOut = new TrafficCounters();

        public TrafficCounters getTotal()
        {
            return total;
        }

        public TrafficCounters getRoaming()
        {
            return roaming;
        }

        public TrafficCounters getNonRoaming()
        {
            return nonRoaming;
        }

        public TrafficCounters getHome()
        {
            return home;
        }

        public TrafficCounters getWork()
        {
            return work;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        /**
         * Adds each of r's six counter sets into the matching set here and raises count by one.
         */
        public void mergeFrom(final TrafficRecord r)
        {
            if (timestamp == 0)
            {
                long valueT = r.timestamp;
                timestamp = valueT;
            }
            total.add(r.total);
            roaming.add(r.roaming);
            nonRoaming.add(r.getNonRoaming());
            work.add(r.work);
            home.add(r.home);
            spentOut.add(r.spentOut);
            long value = r.timestamp;
            count++;
        }
    }

    public interface TrafficListCallback
    {
        void onStart();

        void onResult(final List<TrafficRecord> result);
    }

    /**
     * Builds one TrafficRecord per day from daily totals and per-place traffic, reporting start
     * and result to the callback.
     */
    private static class TrafficListTask extends
                                    AsyncTask<Object, Integer, List<TrafficRecord>>
    {
        private TrafficListCallback callback;

        private long startTime;

        private long endTime;


        TrafficListTask(final TrafficListCallback cb, final long startTime, final long endTime)
        {
            this.callback = cb;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Yields an empty list when there is no core or no daily store.
         */
        protected List<TrafficRecord> loadRecords(final Object... params)
        {
            final List<TrafficRecord> result = new ArrayList<>();
            if (CoreMediator.getCore() != null)
            {
                final CoreMediator sc = CoreMediator.getInstance();

                sc.refreshSettings();

                final DailyTrafficStore crumb = sc.getEnvironmentState();
                if (crumb != null)
                {
                    // Runs before getDailyRange, so the range read afterwards reflects whatever it
                    // records.
                    crumb.recordToday();

                    final TreeMap<Long, TrafficCounters> total = crumb.getDailyRange(startTime, endTime);

                    final LocationTraffic detector = sc.getCollector();

                    TreeMap<Long, TrafficCounters> roaming = null;
                    TreeMap<Long, TrafficCounters> work = null;
                    TreeMap<Long, TrafficCounters> home = null;
                    TreeMap<Long, TrafficCounters> spentOut = null;

                    // Without a collector the four maps stay null, and each record keeps its
                    // freshly created counters for those places.
                    if (detector != null)
                    {
                        roaming = detector.getTraffic(Place.ROAMING, startTime, endTime);
                        work = detector.getTraffic(Place.WORK, startTime, endTime);
                        home = detector.getTraffic(Place.HOME, startTime, endTime);
                        spentOut = detector.getTraffic(Place.SPENT_OUT, startTime, endTime);
                    }

                    // Days come from the total map only; a day found only in a location map
                    // produces no record.
                    for (final Map.Entry<Long, TrafficCounters> entry : total.entrySet())
                    {
                        final TrafficRecord record = new TrafficRecord();

                        record.timestamp = entry.getKey();

                        record.total.copyFrom(entry.getValue());

                        if (roaming != null)
                        {
                            record.roaming.copyFrom(roaming.get(record.timestamp));
                        }
                        if (work != null)
                        {
                            record.work.copyFrom(work.get(record.timestamp));
                        }
                        if (home != null)
                        {
                            record.home.copyFrom(home.get(record.timestamp));
                        }
                        if (spentOut != null)
                        {
                            record.spentOut.copyFrom(spentOut.get(record.timestamp));
                        }

                        // Non-roaming must be derived after roaming is filled in. Example: total
                        // 1000 minus roaming 300 gives non-roaming 700.
                        record.nonRoaming.copyFrom(record.total);

                        record.nonRoaming.subtract(record.roaming);

                        result.add(record);
                    }
                }
            }
            return result;
        }

        @Override
        protected List<TrafficRecord> doInBackground(final Object... params)
        {
            return loadRecords(params);
        }

        @Override
        protected void onPostExecute(final List<TrafficRecord> result)
        {
            deliverRecords(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A null callback is skipped here and in deliverRecords, so the task still runs
            // without one.
            if (callback != null)
            {
                callback.onStart();
            }
        }

        protected void deliverRecords(final List<TrafficRecord> result)
        {
            super.onPostExecute(result);
            if (callback != null)
            {
                callback.onResult(result);
            }
        }
    }

    public interface SummaryCallback
    {
        void onStart();

        void onResult(final List<TrafficTotals> result);
    }

    /**
     * Built through the inherited no-argument constructor, so the base task's source stays null.
     * The overridden loadSummaries never reads it, and this constructor sets the inherited
     * package-visible fields itself.
     */
    private static class CachedSummaryTask extends
                                           SummaryTask
    {
        private NetworkStatsTrafficRecorder store = null;

        CachedSummaryTask(final NetworkStatsTrafficRecorder store, final SummaryCallback callback, final long startTime, final long endTime)
        {
            this.store = store;
            this.callback = callback;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        // appends an entry of kind 1 holding the sum of all entries
        private void appendOverall(final List<TrafficTotals> result)
        {
            // Example: entries with primary rx 100 and 250 yield an overall entry with primary rx
            // 350, appended to the same list.
            final TrafficTotals overall = new TrafficTotals(1, false, false);
            for (final TrafficTotals summary : result)
            {
                overall.addPrimaryRx(summary.getPrimaryRx());
                overall.addPrimaryTx(summary.getPrimaryTx());
                overall.addSecondaryRx(summary.getSecondaryRx());
                overall.addSecondaryTx(summary.getSecondaryTx());
            }
            result.add(overall);
        }

        @Override
        protected List<TrafficTotals> loadSummaries(final Object... params)
        {
            // The recorder's returned list is extended in place and becomes the result.
            final List<TrafficTotals> result = this.store.getAppTraffic(this.startTime, this.endTime);
            appendOverall(result);
            return result;
        }

        @Override
        protected List<TrafficTotals> doInBackground(final Object... params)
        {
            return loadSummaries(params);
        }
    }

    /**
     * Builds per-app summaries from the legacy recorder and closes them with a remainder entry.
     * Callback and range fields are package-visible so CachedSummaryTask can fill them.
     */
    private static class SummaryTask extends
                                    AsyncTask<Object, Integer, List<TrafficTotals>>
    {
        SummaryCallback callback;
        long endTime;
        long startTime;
        private LegacyTrafficRecorder source = null;

        SummaryTask()
        {
        }

        SummaryTask(final LegacyTrafficRecorder source, final SummaryCallback callback, final long startTime, final long endTime)
        {
            this.source = source;
            this.callback = callback;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        // difference between the overall entry (kind 1) and the sum of all other entries, as kind 6
        private TrafficTotals computeRemainder(final List<TrafficTotals> result)
        {
            TrafficTotals remainder = null;
            TrafficTotals overall = null;

            long summaryRx = 0;
            long summaryTx = 0;
            long summaryRxWifi = 0;
            long summaryTxWifi = 0;
            if (!result.isEmpty())
            {
                for (TrafficTotals summary : result)
                {
                    // If several entries have kind 1, the last one wins; with none, null is
                    // returned and no remainder is added.
                    if (summary.getKind() == 1)
                    {
                        overall = summary;
                    }
                    else
                    {
                        summaryRx += summary.getPrimaryRx();
                        summaryTx += summary.getPrimaryTx();
                        summaryRxWifi += summary.getSecondaryRx();
                        summaryTxWifi += summary.getSecondaryTx();
                    }
                }
            }
            if (overall != null)
            {
                remainder = new TrafficTotals(6, false, false);

                // Absolute values keep each remainder non-negative. Example: overall primary rx
                // 1000 with others summing to 700 gives 300; others summing to 1200 gives 200.
                remainder.addPrimaryRx(Math.abs(overall.getPrimaryRx() - summaryRx));
                remainder.addPrimaryTx(Math.abs(overall.getPrimaryTx() - summaryTx));
                remainder.addSecondaryRx(Math.abs(overall.getSecondaryRx() - summaryRxWifi));
                remainder.addSecondaryTx(Math.abs(overall.getSecondaryTx() - summaryTxWifi));
            }
            return remainder;
        }

        protected List<TrafficTotals> loadSummaries(final Object... params)
        {
            List<TrafficTotals> result = new ArrayList<>();
            TrafficCounters total = new TrafficCounters();
            // Device counters for the range come from the daily store, or stay fresh when no store
            // exists. They are used only to adjust uid 1's sample.
            DailyTrafficStore crumb = CoreMediator.getInstance().getEnvironmentState();
            if (crumb != null)
            {
                crumb.recordToday();
                total = crumb.sumRange(startTime, endTime);
            }
            List<UidTraceEntries> uidTraces = this.source.getUidEntries();
            // Without uid traces the result is empty and no remainder is computed.
            if (uidTraces != null && !uidTraces.isEmpty())
            {
                for (UidTraceEntries uidTraffic : uidTraces)
                {
                    TrafficTotals traffic = uidTraffic.getRangeSummary(this.startTime, this.endTime);
                    // uid 1 passes through adjustSample, uid 2 is left out entirely, and every
                    // other uid is added as read.
                    if (uidTraffic.getUid() == 1)
                    {
                        adjustSample(result, total, traffic);
                    }
                    else if (uidTraffic.getUid() != 2)
                    {
                        result.add(traffic);
                    }
                }
                // Runs after all entries are collected, so the remainder covers whatever the
                // non-overall entries do not account for.
                TrafficTotals remainder = computeRemainder(result);
                if (remainder != null)
                {
                    result.add(remainder);
                }
            }
            return result;
        }

        // uses the device counters instead of the sample when they report more traffic
        private void adjustSample(final List<TrafficTotals> result, final TrafficCounters counters, final TrafficTotals sample)
        {
            // Compares combined rx plus tx of both pairs. Example: sample total 500 against
            // counters summing 800 yields a new entry with the counters' values, the sample's kind
            // and its metered flag. At 800 against 800 the sample is kept.
            long sampleTimeSum = sample.getPrimaryTotal() + sample.getSecondaryTotal();
            long counterTimeSum = counters.mobileRx + counters.mobileTx + counters.wifiRx + counters.wifiTx;
            if (counterTimeSum > sampleTimeSum)
            {
                final TrafficTotals adjusted = new TrafficTotals(sample.getKind(), sample.isMetered(), false);
                adjusted.addPrimaryRx(counters.mobileRx);
                adjusted.addPrimaryTx(counters.mobileTx);
                adjusted.addSecondaryRx(counters.wifiRx);
                adjusted.addSecondaryTx(counters.wifiTx);
                result.add(adjusted);
            }
            else
            {
                result.add(sample);
            }
        }

        @Override
        protected List<TrafficTotals> doInBackground(final Object... params)
        {
            return loadSummaries(params);
        }

        @Override
        protected void onPostExecute(final List<TrafficTotals> result)
        {
            deliverSummaries(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (callback != null)
            {
                callback.onStart();
            }
        }

        protected void deliverSummaries(final List<TrafficTotals> result)
        {
            super.onPostExecute(result);
            if (callback != null)
            {
                callback.onResult(result);
            }
        }
    }
}
