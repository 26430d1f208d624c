/*
 * Measures network traffic over a time window. It reads twelve Wi-Fi and cellular counters plus a
 * clock when start runs, then reads the same set again on a one-shot Timer thread durationMs
 * later. Both sets of readings go into a single DataUsageSnapshot, which getResult returns. The
 * end readings are written on the timer thread, and nothing makes getResult wait for them. A
 * result fetched before the delay has passed therefore still has null end fields.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.SystemClock;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.DataUsageSnapshot.Counter;
import com.raltatia.datacollection.measurements.base.DataUsageSnapshot.Direction;
import com.raltatia.datacollection.measurements.base.DataUsageSnapshot.NetworkType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the traffic counters at start and again after durationMs into one DataUsageSnapshot. The
 * snapshot turns the two readings into deltas when it is written out.
 */
public class DataUsageMeasurement2 extends Measurement implements DataProvider {
    /**
     * This value is both the delay before the end readings and the basis of getTimeRequired. The
     * no-argument constructor leaves it at 0, so the end readings are taken as soon as the timer
     * thread runs.
     */
    public int durationMs;
    /**
     * Null until start runs; each start replaces it with a fresh snapshot.
     */
    public DataUsageSnapshot result = null;

    /**
     * Leaves durationMs at 0 unless the public field is set before start.
     */
    public DataUsageMeasurement2() {
    }

    @Override
    public int getTimeRequired() {
        // Adds 100 ms beyond the delay at which the end counters are read; for example, durationMs
        // 5000 gives 5100.
        return this.durationMs + 100;
    }

    @Override
    public MeasurementResult getResult() {
        // Does not wait for the timer task, so the returned snapshot may still lack its end
        // readings, which then come out as null deltas.
        finish();
        return this.result;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.DATA_USAGE;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        // A new snapshot is made on every start. The timer task keeps the snapshot of its own
        // start, so a second start before that point does not mix readings between snapshots.
        final DataUsageSnapshot snapshot = new DataUsageSnapshot();
        this.result = snapshot;
        snapshot.initialWifiTxBytes = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.BYTES);
        snapshot.initialWifiRxBytes = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.BYTES);
        snapshot.initialCellTxBytes = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.BYTES);
        snapshot.initialCellRxBytes = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.BYTES);
        // elapsedRealtime counts from boot, including deep sleep, so changes to the wall clock do
        // not affect the measured interval.
        snapshot.initialTime = SystemClock.elapsedRealtime();
        snapshot.initialWifiTxDrops = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.DROPPED);
        snapshot.initialWifiTxPackets = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.PACKETS);
        snapshot.initialCellTxDrops = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.DROPPED);
        snapshot.initialCellTxPackets = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.PACKETS);
        snapshot.initialWifiRxDrops = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.DROPPED);
        snapshot.initialWifiRxPackets = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.PACKETS);
        snapshot.initialCellRxDrops = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.DROPPED);
        snapshot.initialCellRxPackets = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.PACKETS);
        // Reads the end counters once the measurement period has elapsed
        final Timer timer = new Timer();
        // The delay is in milliseconds. A negative durationMs makes Timer.schedule throw
        // IllegalArgumentException, so no end readings are ever scheduled.
        timer.schedule(new TimerTask() {
            private final DataUsageSnapshot target = snapshot;

            @Override
            public void run() {
                // Cancelling at the start of its only run lets the timer's background thread end
                // once this task returns; the current run still completes.
                timer.cancel();
                // Shadows the outer snapshot local; both refer to the object held in target.
                DataUsageSnapshot snapshot = this.target;
                snapshot.finalWifiTxBytes = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.BYTES);
                snapshot.finalWifiRxBytes = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.BYTES);
                snapshot.finalCellTxBytes = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.BYTES);
                snapshot.finalCellRxBytes = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.BYTES);
                snapshot.finalTime = SystemClock.elapsedRealtime();
                snapshot.finalWifiTxDrops = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.DROPPED);
                snapshot.finalWifiTxPackets = snapshot.reader.readCounter(NetworkType.WIFI, Direction.TX, Counter.PACKETS);
                snapshot.finalCellTxDrops = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.DROPPED);
                snapshot.finalCellTxPackets = snapshot.reader.readCounter(NetworkType.CELL, Direction.TX, Counter.PACKETS);
                snapshot.finalWifiRxDrops = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.DROPPED);
                snapshot.finalWifiRxPackets = snapshot.reader.readCounter(NetworkType.WIFI, Direction.RX, Counter.PACKETS);
                snapshot.finalCellRxDrops = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.DROPPED);
                snapshot.finalCellRxPackets = snapshot.reader.readCounter(NetworkType.CELL, Direction.RX, Counter.PACKETS);
            }
        }, (long) this.durationMs);
    }

    /**
     * Stores the window length in milliseconds used by start and getTimeRequired.
     */
    public DataUsageMeasurement2(int durationMs) {
        this.durationMs = durationMs;
    }
}
