/*
 * load starts a LoadTask on AsyncTask's thread pool and returns a request that wraps it. The
 * listener's onStarted runs before the background work. In the background, one bucket is prefilled
 * per day from the start day until end; then the CoreMediator's records timed within [start, end]
 * are read, some are rounded by the TimeAligner, and each is added into its day's incoming or
 * outgoing UsageTotals. The resulting list reaches the listener's onLoaded. select, pickDirection
 * and mergeRange then read figures from those buckets.
 */
package usage.stats;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import app.core.CdrRecord;
import app.core.CoreMediator;
import app.datalimit.UsageLimit;
import app.datalimit.VoiceLimit;

import com.tm.netperform.AsyncTaskRequest;
import com.tm.netperform.DateFormatter;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class UsageLoader {

    /**
     * All four fields are fixed by the constructor and only read later. The raw AsyncTask type
     * passes the result as Object, and onPostExecute casts it back to a bucket list.
     */
    private static class LoadTask extends AsyncTask {
        long start;
        long end;
        TimeAligner aligner;
        LoadListener listener;

        LoadTask(LoadListener listener, long start, long end, TimeAligner aligner) {
            this.listener = listener;
            this.start = start;
            this.end = end;
            this.aligner = aligner;
        }

        private void addNewBucket(List<UsageBucket> buckets, CdrRecord dbd) {
            UsageBucket b = new UsageBucket();
            b.startTime = DateFormatter.startOfDay(dbd.timestamp);
            accumulate(dbd, b);
            buckets.add(b);
        }

        /**
         * Prefilled buckets step from startOfDay(start) by 24 hours while below end, but records
         * are kept on an inclusive range. A record whose day was not prefilled, such as one at
         * exactly end when end falls on a day start, gets a new bucket appended at the end of the
         * list.
         */
        protected List<UsageBucket> buildBuckets(Object... objects) {

            final List<UsageBucket> buckets = new ArrayList<>();
            long buckTime = DateFormatter.startOfDay(start);
            while (buckTime < end) {
                UsageBucket b = new UsageBucket();
                // Re-taking the day start gives each key from the same startOfDay call that
                // findBucket uses for record times.
                b.startTime = DateFormatter.startOfDay(buckTime);
                buckets.add(b);
                buckTime += DateUtils.DAY_IN_MILLIS;
            }

            CoreMediator core = CoreMediator.getInstance();
            if (core != null) {
                final CdrRecord[] dbData = core.getNeighbourCells();
                if (dbData != null && dbData.length > 0) {
                    for (CdrRecord dbd : dbData) {
                        final long t = dbd.timestamp;
                        if (t >= start && t <= end) {
                            // The rounding changes the value on the record object itself before it
                            // is added to a bucket.
                            dbd = alignRecord(dbd, aligner);
                            addRecord(buckets, dbd);
                        }
                    }
                }
            }
            return buckets;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return buildBuckets(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((List<UsageBucket>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStarted();
            }
        }

        /**
         * Rounds only direction 0 records of types 1, 6 and 9, the duration codes in
         * BucketBuilder, and only when an aligner was given. The long result is cast back to int.
         */
        private CdrRecord alignRecord(CdrRecord record, TimeAligner aligner) {
            if (record.getDirection() == 0) {
                if (aligner != null) {
                    if (record.getType() == 1 ||
                            record.getType() == 9 ||
                            record.getType() == 6) {
                        long newValue = aligner.roundUp(record.getValue());
                        record.setValue((int) newValue);
                    }
                }
            }
            return record;
        }

        /**
         * findBucket scans linearly and takes the first bucket whose start equals the record's day
         * start; if none matches, a new bucket is appended.
         */
        private void addRecord(List<UsageBucket> buckets, CdrRecord dbd) {
            if (!buckets.isEmpty()) {
                UsageBucket bucket = findBucket(buckets, dbd.timestamp);
                if (bucket != null) {
                    accumulate(dbd, bucket);
                } else {
                    addNewBucket(buckets, dbd);
                }
            } else {
                addNewBucket(buckets, dbd);
            }
        }

        private UsageBucket findBucket(List<UsageBucket> buckets, long time) {
            UsageBucket usageBucket = null;
            long bucketStart = DateFormatter.startOfDay(time);
            for (UsageBucket b : buckets) {
                if (b.startTime == bucketStart) {
                    usageBucket = b;
                    break;
                }
            }
            return usageBucket;
        }

        /**
         * Direction 1 feeds incoming and every other value feeds outgoing. Count types 0, 5, 8 and
         * 11 add to offPeak and their place's off-peak field; duration types 1, 6, 9 and 12 add to
         * total and their place field. A type 9 record of 120 adds 120 to work and to total.
         * Dropped types 2, 7, 10 and 13 fall through unused.
         */
        private void accumulate(CdrRecord dbd, UsageBucket b) {
            UsageTotals usage;
            if (dbd.direction == 1) {
                usage = b.incoming;
            } else {
                usage = b.outgoing;
            }
            switch (dbd.type) {
                case 5:
                    usage.homeOffPeak += dbd.getValue();
                    usage.offPeak += dbd.getValue();
                    break;
                case 6:
                    usage.home += dbd.getValue();
                    usage.total += dbd.getValue();
                    break;
                case 1:
                    usage.total += dbd.getValue();
                    break;
                case 0:
                    usage.offPeak += dbd.getValue();
                    break;
                case 9:
                    usage.work += dbd.getValue();
                    usage.total += dbd.getValue();
                    break;
                case 8:
                    usage.workOffPeak += dbd.getValue();
                    usage.offPeak += dbd.getValue();
                    break;
                case 11:
                    usage.roamingOffPeak += dbd.getValue();
                    usage.offPeak += dbd.getValue();
                    break;
                case 12:
                    usage.roaming += dbd.getValue();
                    usage.total += dbd.getValue();
                    break;
            }
        }

        /**
         * super.onPostExecute runs first; a null listener simply gets nothing.
         */
        protected void deliver(final List<UsageBucket> buckets) {
            super.onPostExecute(buckets);
            if (listener != null) {
                listener.onLoaded(buckets);
            }
        }
    }

    /**
     * onStarted comes before the background work and onLoaded comes with the finished list;
     * neither is called if the executor refuses the task.
     */
    public interface LoadListener {

        void onStarted();

        void onLoaded(List<UsageBucket> buckets);
    }

    /**
     * count starts at 1 and each merge adds 1. merge keeps the first non-zero start time and adds
     * both directions' totals.
     */
    public static class UsageBucket {
        long startTime = 0;
        long count = 1;
        UsageTotals incoming = new UsageTotals();
        UsageTotals outgoing = new UsageTotals();

        public UsageTotals getIncoming() {
            return incoming;
        }

        public UsageTotals getOutgoing() {
            return outgoing;
        }

        public long getStartTime() {
            return startTime;
        }

        public void merge(UsageBucket newb) {
            if (startTime == 0) {
                startTime = newb.startTime;
            }
            incoming.add(newb.incoming);
            outgoing.add(newb.outgoing);
            ++count;
        }
    }

    /**
     * synchronized serialises task creation and submission; the returned request wraps the same
     * task object.
     */
    public synchronized DataRequest load(LoadListener listener, long start, long end, TimeAligner aligner) {
        LoadTask loadTask = new LoadTask(listener, start, end, aligner);
        execute(loadTask);
        return new AsyncTaskRequest(loadTask);
    }

    /**
     * A RejectedExecutionException is swallowed, so a refused task simply never runs.
     */
    private void execute(AsyncTask outsideTask) {
        try {
            outsideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * NON_ROAMING is derived as total minus roaming, and any location without a case falls back to
     * the total.
     */
    public long select(UsageTotals totals, UsageLimit.LimitLocation location) {
        long target = 0;
        switch (location) {
            case TOTAL:
                target = totals.getTotal();
                break;
            case ROAMING:
                target = totals.getRoaming();
                break;
            case NON_ROAMING:
                target = totals.getNonRoaming();
                break;
            case HOME:
                target = totals.getHome();
                break;
            case WORK:
                target = totals.getWork();
                break;
            default:
                target = totals.getTotal();
                break;
        }
        return target;
    }

    /**
     * For MT or MO the bucket's own totals object is returned, so changes to it change the bucket.
     * Any other direction, null included, gets a new object holding the sum of both sides.
     */
    public UsageTotals pickDirection(UsageBucket bucket, VoiceLimit.VoiceDirection direction) {
        UsageTotals incoming = bucket.incoming;
        UsageTotals outgoing = bucket.outgoing;
        UsageTotals relevant;
        if (direction == VoiceLimit.VoiceDirection.MT) {
            relevant = incoming;
        } else if (direction == VoiceLimit.VoiceDirection.MO) {
            relevant = outgoing;
        } else {
            relevant = new UsageTotals();
            relevant.add(incoming);
            relevant.add(outgoing);
        }
        return relevant;
    }

    /**
     * Both bounds are inclusive on each bucket's start time. A null or empty list, or no bucket in
     * range, returns a bucket with start time 0 and count 1.
     */
    public UsageBucket mergeRange(List<UsageBucket> buckets, long start, long end) {
        UsageBucket tempo = new UsageBucket();
        if (buckets != null) {
            for (UsageBucket nb : buckets) {
                if (nb.startTime >= start && nb.startTime <= end) {
                    tempo.merge(nb);
                }
            }
        }
        return tempo;
    }
}
