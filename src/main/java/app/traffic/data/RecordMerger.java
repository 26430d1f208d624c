/*
 * Merges two lists of per-app usage buckets, modifying the top list in place and returning it. Top
 * buckets that start exactly at a given time are pulled out. Those whose uid appears in the bottom
 * list become deltas against the matching bottom bucket, and the rest are restamped to start at
 * the bottom list's end time. All of them are then appended back after the untouched buckets.
 */
package app.traffic.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RecordMerger
{
    public static List<DataUsageReader.UsageBucket> mergeRecords(final List<DataUsageReader.UsageBucket> topBuckets, final List<DataUsageReader.UsageBucket> bottomBuckets, final long topStartTs, final long bottomEndTs)
    {
        final HashMap<Integer, List<DataUsageReader.UsageBucket>> buckets = AppDataWriter.groupByUid(bottomBuckets);

        List<DataUsageReader.UsageBucket> endingIn = extractByTimestamp(topBuckets, topStartTs);

        topBuckets.addAll(extractMatched(endingIn, buckets));
        // Once extractMatched has taken every bucket with a known uid, only uids absent from the
        // bottom list remain. If the bottom list was empty, nothing was taken and every pulled
        // bucket lands here.
        topBuckets.addAll(extractUnmatched(endingIn, buckets, bottomEndTs));

        return topBuckets;
    }

    private static boolean sameKey(final DataUsageReader.UsageBucket b1, final DataUsageReader.UsageBucket b2)
    {
        return b1.getUid() == b2.getUid() && b1.getRoaming() == b2.getRoaming() && b1.getState() == b2.getState();
    }

    static List<DataUsageReader.UsageBucket> extractMatched(final List<DataUsageReader.UsageBucket> buckets, final Map<Integer, List<DataUsageReader.UsageBucket>> otherUidBuckets)
    {
        List<DataUsageReader.UsageBucket> result = new ArrayList<>();
        if (buckets.size() > 0 && otherUidBuckets.size() > 0)
        {
            for (Iterator<DataUsageReader.UsageBucket> it = buckets.iterator(); it.hasNext();)
            {
                DataUsageReader.UsageBucket bucket = it.next();
                if (otherUidBuckets.containsKey(bucket.getUid()))
                {
                    // Removal goes through the iterator, because removing from the list directly
                    // while walking it would throw ConcurrentModificationException.
                    it.remove();
                    result.add(findMatch(otherUidBuckets.get(bucket.getUid()), bucket));
                }
            }
        }
        return result;
    }

    static List<DataUsageReader.UsageBucket> extractUnmatched(final List<DataUsageReader.UsageBucket> buckets, final Map<Integer, List<DataUsageReader.UsageBucket>> otherUidBuckets, final long startTime)
    {
        List<DataUsageReader.UsageBucket> result = new ArrayList<>();
        for (Iterator<DataUsageReader.UsageBucket> it = buckets.iterator(); it.hasNext();)
        {
            DataUsageReader.UsageBucket bucket = it.next();
            if (!otherUidBuckets.containsKey(bucket.getUid()))
            {
                it.remove();
                // Copies the bucket with only its start replaced by startTime.
                result.add(new DataUsageReader.UsageBucket(bucket.getUid(), startTime, bucket.getEndTime(), bucket.getRxBytes(), bucket.getTxBytes(), bucket.getRoaming(), bucket.getState()));
            }
        }
        return result;
    }

    private static DataUsageReader.UsageBucket findMatch(final List<DataUsageReader.UsageBucket> group, final DataUsageReader.UsageBucket topBucket)
    {
        for (DataUsageReader.UsageBucket bottomBucket : group)
        {
            if (sameKey(topBucket, bottomBucket))
            {
                return subtractRecord(topBucket, bottomBucket);
            }
        }
        // No bucket in the uid group shares roaming and state, so the full cumulative bucket is
        // returned unchanged.
        return topBucket;
    }

     /**
      * Example: current rx 5000 ending at 200 and previous rx 3000 ending at 100 give rx 2000
      * spanning 100 to 200.
      */
     static DataUsageReader.UsageBucket subtractRecord(final DataUsageReader.UsageBucket current, final DataUsageReader.UsageBucket previous)
    {
        long rxBytes = current.getRxBytes() - previous.getRxBytes();
        long txBytes = current.getTxBytes() - previous.getTxBytes();

        return new DataUsageReader.UsageBucket(current.getUid(), previous.getEndTime(), current.getEndTime(), rxBytes, txBytes, current.getRoaming(), current.getState());
    }

    static List<DataUsageReader.UsageBucket> extractByTimestamp(final List<DataUsageReader.UsageBucket> buckets, final long startTime)
    {
        List<DataUsageReader.UsageBucket> result = new ArrayList<>();
        for (Iterator<DataUsageReader.UsageBucket> it = buckets.iterator(); it.hasNext();)
        {
            DataUsageReader.UsageBucket bucket = it.next();
            // Exact equality, so a bucket starting one unit off stays in the input list.
            if (bucket.getStartTime() == startTime)
            {
                it.remove();
                result.add(bucket);
            }
        }
        return result;
    }
}
