/*
 * Keeps a list of running processes whose byte counters can be read, and turns it, plus a set of
 * system uids, into per-uid snapshots of received and sent bytes keyed by uid. refreshProcesses
 * fills the list and buildUidSnapshots reads it. Both lock this object, so a refresh cannot change
 * the list while snapshots are being built. Every snapshot in one call shares a single timestamp.
 */
package app.net.usage;

import android.annotation.SuppressLint;
import android.os.Build;

import app.core.CoreMediator;
import app.core.TrafficCounter;
import app.net.info.Clock;
import app.radio.trace.TetheringTrafficTracker;

import com.tm.netperform.ProcessSnapshot;
import com.tm.netperform.TrafficTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessUsageCollector {
    private List<ProcessSnapshot> runningProcesses = new ArrayList<>();

    /**
     * True below API level 24, the only case in which the extra entry under key -5 is added.
     */
    private boolean isLegacyApi() {
        return Build.VERSION.SDK_INT < 24;
    }

    private TetheringTrafficTracker counterReader = new TetheringTrafficTracker();

    public synchronized void refreshProcesses() {
        runningProcesses.clear();
        List<ProcessSnapshot> all = Clock.getRunningProcesses();
        // The list was cleared above, so when no process list is available, later snapshots hold
        // only system counters.
        if (all == null) return;
        long now = Clock.now();
        for (ProcessSnapshot process : all) {
            int uid = process.uid;
            long rx = TrafficCounter.getUidRxBytesAt(uid, now);
            long tx = TrafficCounter.getUidTxBytesAt(uid, now);
            // A process is kept unless both of its counters are negative, so one readable
            // direction is enough.
            if (!(rx < 0 && tx < 0)) {
                runningProcesses.add(process);
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    HashMap<Integer, UidSnapshot> buildUidSnapshots() {
        HashMap<Integer, UidSnapshot> uidSnapshots = new HashMap<>();
        long timestamp = Clock.now();

        try {
            synchronized (this) {
                if (runningProcesses != null) {
                    for (ProcessSnapshot process : runningProcesses) {
                        Long rxBytes = TrafficCounter.getUidRxBytesAt(process.uid, timestamp);
                        Long txBytes = TrafficCounter.getUidTxBytesAt(process.uid, timestamp);

                        // Uids with no positive byte count are left out, so an idle process gets
                        // no entry.
                        if (rxBytes > 0 || txBytes > 0) {
                            UidSnapshot snapshot = new UidSnapshot(
                                    timestamp, process.uid, process.importance, rxBytes, txBytes);
                            uidSnapshots.put(process.uid, snapshot);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading processes is logged, and the system counters below are still
            // added.
            CoreMediator.logException(ex);
        }

        // adding system counters
        for (int uid : TrafficTypes.systemUids()) {
            // The counter lookup uses the absolute uid, while the map key and the snapshot keep
            // the uid as listed, so a negative system uid gets its own key.
            Long rxBytes = TrafficCounter.getUidRxBytesAt(Math.abs(uid), timestamp);
            Long txBytes = TrafficCounter.getUidTxBytesAt(Math.abs(uid), timestamp);

            if (rxBytes > 0 || txBytes > 0) {
                UidSnapshot snapshot = new UidSnapshot(timestamp, uid, -1, rxBytes, txBytes);
                // An entry already stored for this key by a running process wins over the system
                // counter.
                if (!uidSnapshots.containsKey(uid)) {
                    uidSnapshots.put(uid, snapshot);
                }
            }
        }

        // Added only when nothing else filled key -5. The tracker is updated first so its deltas
        // are current.
        if (isLegacyApi() && !uidSnapshots.containsKey(-5)) {
            counterReader.update();
            UidSnapshot snapshot = new UidSnapshot(
                    timestamp, -5, -1, counterReader.getRxDelta(), counterReader.getTxDelta());
            uidSnapshots.put(-5, snapshot);
        }
        return uidSnapshots;
    }
}
