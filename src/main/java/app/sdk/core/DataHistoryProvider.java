package app.sdk.core;

import android.os.AsyncTask;

import app.core.CdrRecord;
import app.core.CoreMediator;
import app.core.battery.BatteryStatus;
import app.net.NetworkTypes;
import app.qos.QosTracker;
import app.traffic.data.TrafficHistoryProvider;

import com.ixvoza.netperform.data.DataRequest;
import com.tm.netperform.AsyncTaskRequest;

import java.util.TreeMap;

import usage.stats.TimeAligner;
import usage.stats.UsageLoader;

/**
 * The data API's access to the stored history: the call records per day (UsageLoader), the
 * traffic per day (TrafficHistoryProvider), the call counts of a period, the coverage and the
 * battery. Null while the SDK has no core.
 */
public class DataHistoryProvider {

    public interface BatteryHistoryCallback {
        void onResult(TreeMap<Long, BatteryStatus> history);
    }

    private static final DataHistoryProvider instance = new DataHistoryProvider();

    private final UsageLoader usageLoader = new UsageLoader();

    public static DataHistoryProvider getInstance() {
        return CoreMediator.getInstance() == null ? null : instance;
    }

    public DataRequest load(UsageLoader.LoadListener listener, long start, long end, TimeAligner aligner) {
        return usageLoader.load(listener, start, end, aligner);
    }

    public DataRequest requestTrafficList(TrafficHistoryProvider.TrafficListCallback callback, long start, long end) {
        return TrafficHistoryProvider.getInstance().requestTrafficList(callback, start, end);
    }

    /**
     * The stored call records of the period summed: calls, duration and dropped calls outgoing
     * (0 to 2), then incoming (3 to 5; direction 1, as UsageLoader reads it).
     */
    public int[] getCallStatistics(long start, long end) {
        int[] statistics = new int[6];
        CdrRecord[] records = CoreMediator.getInstance().getNeighbourCells();
        if (records != null) {
            for (CdrRecord record : records) {
                if (record.timestamp >= start && record.timestamp < end && record.type >= 0 && record.type <= 2) {
                    statistics[(record.direction == 1 ? 3 : 0) + record.type] += record.value;
                }
            }
        }
        return statistics;
    }

    /** The share of the time in service (the QoS tracker's days), for every kind of network. */
    public Double getCoverage(NetworkTypes.Kind kind) {
        QosTracker tracker = CoreMediator.getInstance().getNetworkDetails();
        return tracker == null ? null : tracker.getOnlinePercentage();
    }

    /**
     * The battery states the SDK knows, answered on the main thread: the SDK keeps no battery
     * history, so it is the state the platform announces now.
     */
    public DataRequest requestBatteryHistory(int days, final BatteryHistoryCallback callback) {
        AsyncTask<Void, Void, TreeMap<Long, BatteryStatus>> task = new AsyncTask<Void, Void, TreeMap<Long, BatteryStatus>>() {
            @Override
            protected TreeMap<Long, BatteryStatus> doInBackground(Void... params) {
                TreeMap<Long, BatteryStatus> history = new TreeMap<>();
                BatteryStatus now = CoreMediator.getInstance().getPolicy();
                history.put(now.getTimestamp(), now);
                return history;
            }

            @Override
            protected void onPostExecute(TreeMap<Long, BatteryStatus> history) {
                callback.onResult(history);
            }
        };
        task.execute();
        return new AsyncTaskRequest(task);
    }
}
