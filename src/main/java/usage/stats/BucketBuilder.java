/*
 * Turns call sessions into CdrRecord counters, each keyed by a type code and a direction flag of 1
 * or 0 and stamped with a timestamp. build picks one of two paths by platform SDK level.
 * buildBuckets sums calls into per-day sets of 24 counters. buildFromRecords emits small separate
 * records per call-log entry through bucketsFor. Type codes come in groups of three (call count,
 * duration, dropped count): total 0–2, home 5–7, work 8–10 and roaming 11–13, following the
 * variable names in buildBuckets. Both paths end in keepNonEmpty, so only records with a positive
 * value and a positive timestamp are returned.
 */
package usage.stats;

import android.os.Build;

import app.core.CdrRecord;
import app.calllog.CallLogEntry;
import app.calllog.CallSession;
import app.platform.services.DeviceInfo;
import app.traffic.LocationTraffic;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
class BucketBuilder {

    /**
     * On JELLY_BEAN or later, start and end are ignored and every non-null session contributes
     * records. On older versions only sessions whose in-call start lies strictly inside the window
     * are counted.
     */
    CdrRecord[] build(CallSession[] sessions, long start, long end) {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            return buildFromRecords(sessions);
        } else {
            return buildBuckets(sessions, start, end);
        }
    }

    /**
     * Returns an empty array at once for empty input. Otherwise it keeps one running set of 24
     * counters, 12 with direction 1 and 12 with direction 0, and opens a new set whenever a call's
     * day start differs from the previous counted call's. This gives one set per day only when
     * sessions arrive in day order; a day seen again after another day gets a second set.
     */
    CdrRecord[] buildBuckets(CallSession[] sessions, long start, long end) {

        CdrRecord[] records = new CdrRecord[0];

        if (sessions.length == 0) {
            return records;
        }

        final ArrayList<CdrRecord> buckets = new ArrayList<>();

        // This first set is filled only if a call's day start equals the initial lastDay of 0.
        // Otherwise every value stays 0 and keepNonEmpty drops the whole set.
        CdrRecord bkTotalCallsInOut = new CdrRecord(0, 1);
        CdrRecord bkTotalDurationInOut = new CdrRecord(1, 1);
        CdrRecord bkDroppedCallsInOut = new CdrRecord(2, 1);
        CdrRecord bkHomeCallsInOut = new CdrRecord(5, 1);
        CdrRecord bkHomeDurationInOut = new CdrRecord(6, 1);
        CdrRecord bkDroppedHomeInOut = new CdrRecord(7, 1);
        CdrRecord bkWorkCallsInOut = new CdrRecord(8, 1);
        CdrRecord bkWorkDurationInOut = new CdrRecord(9, 1);
        CdrRecord bkDroppedWorkInOut = new CdrRecord(10, 1);
        CdrRecord bkRoamingCallsInOut = new CdrRecord(11, 1);
        CdrRecord bkRoamingDurationInOut = new CdrRecord(12, 1);
        CdrRecord bkDroppedRoamingInOut = new CdrRecord(13, 1);

        CdrRecord bkTotalCallsIn = new CdrRecord(0, 0);
        CdrRecord bkTotalDurationIn = new CdrRecord(1, 0);
        CdrRecord bkDroppedCallsIn = new CdrRecord(2, 0);
        CdrRecord bkHomeCallsIn = new CdrRecord(5, 0);
        CdrRecord bkHomeDurationIn = new CdrRecord(6, 0);
        CdrRecord bkDroppedHomeIn = new CdrRecord(7, 0);
        CdrRecord bkWorkCallsIn = new CdrRecord(8, 0);
        CdrRecord bkWorkDurationIn = new CdrRecord(9, 0);
        CdrRecord bkDroppedWorkIn = new CdrRecord(10, 0);
        CdrRecord bkRoamingCallsIn = new CdrRecord(11, 0);
        CdrRecord bkRoamingDurationIn = new CdrRecord(12, 0);
        CdrRecord bkDroppedRoamingIn = new CdrRecord(13, 0);

        buckets.add(bkTotalCallsInOut);
        buckets.add(bkTotalDurationInOut);
        buckets.add(bkDroppedCallsInOut);
        buckets.add(bkHomeCallsInOut);
        buckets.add(bkHomeDurationInOut);
        buckets.add(bkDroppedHomeInOut);
        buckets.add(bkWorkCallsInOut);
        buckets.add(bkWorkDurationInOut);
        buckets.add(bkDroppedWorkInOut);
        buckets.add(bkRoamingCallsInOut);
        buckets.add(bkRoamingDurationInOut);
        buckets.add(bkDroppedRoamingInOut);

        buckets.add(bkTotalCallsIn);
        buckets.add(bkTotalDurationIn);
        buckets.add(bkDroppedCallsIn);
        buckets.add(bkHomeCallsIn);
        buckets.add(bkHomeDurationIn);
        buckets.add(bkDroppedHomeIn);
        buckets.add(bkWorkCallsIn);
        buckets.add(bkWorkDurationIn);
        buckets.add(bkDroppedWorkIn);
        buckets.add(bkRoamingCallsIn);
        buckets.add(bkRoamingDurationIn);
        buckets.add(bkDroppedRoamingIn);

        long lastDay = 0;

        for (CallSession call : sessions) {

            long ts = call.getInCallStart();
            // Both bounds are exclusive: with start 1000 and end 5000, calls starting at 1000 or
            // 5000 are skipped and one at 1001 is counted.
            if (start >= ts || ts >= end) {
                continue;
            }

            long day = DateFormatter.startOfDay(ts);

            // Each fresh counter is added to buckets before any increment, so the later += through
            // these local variables changes the objects already in the list.
            if (lastDay != day) {

                bkTotalCallsInOut = new CdrRecord(0, 1);
                bkTotalDurationInOut = new CdrRecord(1, 1);
                bkDroppedCallsInOut = new CdrRecord(2, 1);
                bkHomeCallsInOut = new CdrRecord(5, 1);
                bkHomeDurationInOut = new CdrRecord(6, 1);
                bkDroppedHomeInOut = new CdrRecord(7, 1);
                bkWorkCallsInOut = new CdrRecord(8, 1);
                bkWorkDurationInOut = new CdrRecord(9, 1);
                bkDroppedWorkInOut = new CdrRecord(10, 1);
                bkRoamingCallsInOut = new CdrRecord(11, 1);
                bkRoamingDurationInOut = new CdrRecord(12, 1);
                bkDroppedRoamingInOut = new CdrRecord(13, 1);

                bkTotalCallsIn = new CdrRecord(0, 0);
                bkTotalDurationIn = new CdrRecord(1, 0);
                bkDroppedCallsIn = new CdrRecord(2, 0);
                bkHomeCallsIn = new CdrRecord(5, 0);
                bkHomeDurationIn = new CdrRecord(6, 0);
                bkDroppedHomeIn = new CdrRecord(7, 0);
                bkWorkCallsIn = new CdrRecord(8, 0);
                bkWorkDurationIn = new CdrRecord(9, 0);
                bkDroppedWorkIn = new CdrRecord(10, 0);
                bkRoamingCallsIn = new CdrRecord(11, 0);
                bkRoamingDurationIn = new CdrRecord(12, 0);
                bkDroppedRoamingIn = new CdrRecord(13, 0);

                buckets.add(bkTotalCallsInOut);
                buckets.add(bkTotalDurationInOut);
                buckets.add(bkDroppedCallsInOut);
                buckets.add(bkHomeCallsInOut);
                buckets.add(bkHomeDurationInOut);
                buckets.add(bkDroppedHomeInOut);
                buckets.add(bkWorkCallsInOut);
                buckets.add(bkWorkDurationInOut);
                buckets.add(bkDroppedWorkInOut);
                buckets.add(bkRoamingCallsInOut);
                buckets.add(bkRoamingDurationInOut);
                buckets.add(bkDroppedRoamingInOut);

                buckets.add(bkTotalCallsIn);
                buckets.add(bkTotalDurationIn);
                buckets.add(bkDroppedCallsIn);
                buckets.add(bkHomeCallsIn);
                buckets.add(bkHomeDurationIn);
                buckets.add(bkDroppedHomeIn);
                buckets.add(bkWorkCallsIn);
                buckets.add(bkWorkDurationIn);
                buckets.add(bkDroppedWorkIn);
                buckets.add(bkRoamingCallsIn);
                buckets.add(bkRoamingDurationIn);
                buckets.add(bkDroppedRoamingIn);

                lastDay = day;
            }

            // count is what goes into the duration counters. A session with cell count 0 and a
            // 45-second duration adds 45. If both are 0, no branch below matches and the call is
            // not counted at all.
            int count = call.getCellCount();

            // fall back to the call duration
            if (count == 0) {
                count = call.getDurationSeconds();
            }

            // Decides only whether the dropped counter is incremented; the call still adds to the
            // count and duration counters either way.
            boolean red = call.isCallTracked();

            // Branches are tried in order and the first match wins. For each place hasPreCall is
            // checked before isInCallOnly, so a session where both are true lands in the direction
            // 1 counters. Sessions with count ≤ 0, or with a status outside these four places,
            // change nothing.
            if (call.hasPreCall() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.SPENT_OUT)) {
                bkTotalCallsInOut.value += 1;
                bkTotalDurationInOut.value += count;
                if (red) {
                    bkDroppedCallsInOut.value += 1;
                }
                // All three timestamps are set even when the dropped counter stays at 0;
                // keepNonEmpty still removes that counter because of its value. Each timestamp is
                // overwritten per call, so a set ends up carrying the start time of its last
                // counted call.
                bkTotalCallsInOut.timestamp = ts;
                bkTotalDurationInOut.timestamp = ts;
                bkDroppedCallsInOut.timestamp = ts;
            } else if (call.isInCallOnly() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.SPENT_OUT)) {
                bkTotalCallsIn.value += 1;
                bkTotalDurationIn.value += count;
                if (red) {
                    bkDroppedCallsIn.value += 1;
                }
                bkTotalCallsIn.timestamp = ts;
                bkTotalDurationIn.timestamp = ts;
                bkDroppedCallsIn.timestamp = ts;
            } else if (call.hasPreCall() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.HOME)) {
                bkHomeCallsInOut.value += 1;
                bkHomeDurationInOut.value += count;
                if (red) {
                    bkDroppedHomeInOut.value += 1;
                }
                bkHomeCallsInOut.timestamp = ts;
                bkHomeDurationInOut.timestamp = ts;
                bkDroppedHomeInOut.timestamp = ts;
            } else if (call.isInCallOnly() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.HOME)) {
                bkHomeCallsIn.value += 1;
                bkHomeDurationIn.value += count;
                if (red) {
                    bkDroppedHomeIn.value += 1;
                }
                bkHomeCallsIn.timestamp = ts;
                bkHomeDurationIn.timestamp = ts;
                bkDroppedHomeIn.timestamp = ts;
            } else if (call.hasPreCall() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.WORK)) {
                bkWorkCallsInOut.value += 1;
                bkWorkDurationInOut.value += count;
                if (red) {
                    bkDroppedWorkInOut.value += 1;
                }
                bkWorkCallsInOut.timestamp = ts;
                bkWorkDurationInOut.timestamp = ts;
                bkDroppedWorkInOut.timestamp = ts;
            } else if (call.isInCallOnly() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.WORK)) {
                bkWorkCallsIn.value += 1;
                bkWorkDurationIn.value += count;
                if (red) {
                    bkDroppedWorkIn.value += 1;
                }
                bkWorkCallsIn.timestamp = ts;
                bkWorkDurationIn.timestamp = ts;
                bkDroppedWorkIn.timestamp = ts;
            } else if (call.hasPreCall() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.ROAMING)) {
                bkRoamingCallsInOut.value += 1;
                bkRoamingDurationInOut.value += count;
                if (red) {
                    bkDroppedRoamingInOut.value += 1;
                }
                bkRoamingCallsInOut.timestamp = ts;
                bkRoamingDurationInOut.timestamp = ts;
                bkDroppedRoamingInOut.timestamp = ts;
            } else if (call.isInCallOnly() && count > 0 && (call.getCallStatus() == LocationTraffic.Place.ROAMING)) {
                bkRoamingCallsIn.value += 1;
                bkRoamingDurationIn.value += count;
                if (red) {
                    bkDroppedRoamingIn.value += 1;
                }
                bkRoamingCallsIn.timestamp = ts;
                bkRoamingDurationIn.timestamp = ts;
                bkDroppedRoamingIn.timestamp = ts;
            }
        }

        // Removes the unused initial set and every counter not touched on its day. For example, a
        // day with a single home call on direction 1 yields at most three records: count 1, its
        // duration and possibly dropped 1.
        ArrayList<CdrRecord> validated = keepNonEmpty(buckets);
        return validated.toArray(new CdrRecord[0]);
    }

    /**
     * Skips null sessions and applies no time window. Each session contributes records for its
     * main entry and for the inner entries of its record map, in input order.
     */
    CdrRecord[] buildFromRecords(CallSession[] sessions) {

        ArrayList<CdrRecord> records = new ArrayList<>();

        for (CallSession session : sessions) {

            if (session == null) {
                continue;
            }

            long startTime;
            int duration;
            int callType;

            CallLogEntry record = session.getCellRecord();
            LocationTraffic.Place loc1 = session.getCallStatus();

            // Without a cell record, the session's segment start, duration and call type are used.
            // With one, the record's own values are used, except that a record call type above 7
            // is replaced by the session's. A record with type 9, for instance, takes the
            // session's type.
            if (record == null) {
                startTime = session.getSegmentStart();
                duration = session.getDurationSeconds();
                callType = session.getCallType();
            } else {
                startTime = record.getTimestamp();
                duration = record.getDuration();
                callType = record.getCallType();
                if (callType > 7) {
                    callType = session.getCallType();
                }
            }

            // Both values must be positive, so an entry with a 0 duration or a 0 start time adds
            // nothing.
            if (duration > 0 && startTime > 0) {
                records.addAll(bucketsFor(startTime, duration, callType, loc1));
            }

            TreeMap<Long, CallLogEntry> extras = session.getCellRecordMap();
            // Only maps with more than two entries are read. The first and last keys are polled
            // off the map that getCellRecordMap returned before iterating, so a map of five
            // entries adds records for its three inner keys.
            if (extras != null && !extras.isEmpty() && extras.size() > 2) {

                // the first and last entries are left out
                extras.pollFirstEntry();
                extras.pollLastEntry();

                for (long key : extras.keySet()) {

                    CallLogEntry entry = extras.get(key);
                    // Inner entries use their own call type without the above-7 fallback, and take
                    // the place from the session.
                    if (entry == null || entry.getDuration() <= 0 || entry.getTimestamp() <= 0) {
                        continue;
                    }

                    records.addAll(bucketsFor(entry.getTimestamp(), entry.getDuration(), entry.getCallType(), session.getCallStatus()));
                }
            }
        }

        // The array is sized to the list, so toArray fills it in place and it is returned as is.
        CdrRecord[] bucketArray = new CdrRecord[records.size()];
        records.toArray(bucketArray);

        return bucketArray;
    }

    /**
     * Returns zero to two records sharing the given timestamp. For example, HOME with callType 2,
     * duration 30 and time T gives type 5, direction 0, value 1, and type 6, direction 0, value
     * 30, both at T.
     */
    List<CdrRecord> bucketsFor(long timestamp, int duration, int callType, LocationTraffic.Place location) {

        ArrayList<CdrRecord> records = new ArrayList<>();
        CdrRecord callCount = null;
        CdrRecord callTime = null;
        CdrRecord droppedCall = null;

        try {

            // The place selects the type-code group. callType 1 yields count and duration on
            // direction 1, callType 2 yields the same on direction 0, and callType 3 yields only a
            // dropped count on direction 1. Any other callType or place leaves all three null and
            // returns an empty list.
            if (location == LocationTraffic.Place.SPENT_OUT) {
                switch (callType) {
                    case 1:
                        callCount = new CdrRecord(0, 1);
                        callCount.value += 1;
                        callTime = new CdrRecord(1, 1);
                        callTime.value = duration;
                        break;
                    case 2:
                        callCount = new CdrRecord(0, 0);
                        callCount.value += 1;
                        callTime = new CdrRecord(1, 0);
                        callTime.value = duration;
                        break;
                    case 3:
                        droppedCall = new CdrRecord(2, 1);
                        droppedCall.value += 1;
                        break;
                }
            } else if (location == LocationTraffic.Place.HOME) {
                switch (callType) {
                    case 1:
                        callCount = new CdrRecord(5, 1);
                        callCount.value += 1;
                        callTime = new CdrRecord(6, 1);
                        callTime.value = duration;
                        break;
                    case 2:
                        callCount = new CdrRecord(5, 0);
                        callCount.value += 1;
                        callTime = new CdrRecord(6, 0);
                        callTime.value = duration;
                        break;
                    case 3:
                        droppedCall = new CdrRecord(7, 1);
                        droppedCall.value += 1;
                        break;
                }
            } else if (location == LocationTraffic.Place.WORK) {
                switch (callType) {
                    case 1:
                        callCount = new CdrRecord(8, 1);
                        callCount.value += 1;
                        callTime = new CdrRecord(9, 1);
                        callTime.value = duration;
                        break;
                    case 2:
                        callCount = new CdrRecord(8, 0);
                        callCount.value += 1;
                        callTime = new CdrRecord(9, 0);
                        callTime.value = duration;
                        break;
                    case 3:
                        droppedCall = new CdrRecord(10, 1);
                        droppedCall.value += 1;
                        break;
                }
            } else if (location == LocationTraffic.Place.ROAMING) {
                switch (callType) {
                    case 1:
                        callCount = new CdrRecord(11, 1);
                        callCount.value += 1;
                        callTime = new CdrRecord(12, 1);
                        callTime.value = duration;
                        break;
                    case 2:
                        callCount = new CdrRecord(11, 0);
                        callCount.value += 1;
                        callTime = new CdrRecord(12, 0);
                        callTime.value = duration;
                        break;
                    case 3:
                        droppedCall = new CdrRecord(13, 1);
                        droppedCall.value += 1;
                        break;
                }
            }

            // Only records that were created get the timestamp and join the list; the fixed order
            // is count, then duration, then dropped.
            if (callCount != null) {
                callCount.setTimestamp(timestamp);
                records.add(callCount);
            }

            if (callTime != null) {
                callTime.setTimestamp(timestamp);
                records.add(callTime);
            }

            if (droppedCall != null) {
                droppedCall.setTimestamp(timestamp);
                records.add(droppedCall);
            }

        } catch (Exception e) {
        }
        // Drops a record whose duration is 0 or whose timestamp is not positive, so a duration-0
        // call gives at most its count record.
        return keepNonEmpty(records);
    }

    /**
     * Builds a new list and leaves the input unchanged; a record needs both value > 0 and
     * timestamp > 0 to stay.
     */
    private ArrayList<CdrRecord> keepNonEmpty(ArrayList<CdrRecord> records) {
        ArrayList<CdrRecord> target = new ArrayList<>();
        for (CdrRecord dbd : records) {
            if (dbd.value > 0 && dbd.timestamp > 0) {
                target.add(dbd);
            }
        }
        return target;
    }
}
