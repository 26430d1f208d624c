/*
 * Records device-wide traffic snapshots in a "TotalTrafficTrace" tag on CoreMediator. The
 * constructor registers the reporter for Wi-Fi and data-connection events, takes an "init"
 * snapshot at once and schedules a "scheduler" snapshot five minutes later. Chosen Wi-Fi and
 * data-connection states also take a snapshot, tagged with the callback's name. Each snapshot
 * holds a timestamp, whether mobile data is connected, and the total and mobile Rx/Tx counters
 * from TrafficStats.
 */
package app.radio.trace;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import json.JsonObject;
import app.event.monitor.DataConnectionStateListener;
import app.event.monitor.WifiListener;
import app.net.info.Clock;
import app.net.info.NetworkHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrafficTraceReporter implements WifiListener, DataConnectionStateListener {

    private static final String TRACE_KEY = "TotalTrafficTrace";

    public TrafficTraceReporter() {
        CoreMediator.getInstance().getRequestCache().addListener((DataConnectionStateListener) this);
        CoreMediator.getInstance().getRequestCache().addListener((WifiListener) this);

        // Run on the computation executor with a five-minute delay.
        Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                reportTrafficSnapshot("scheduler");
            }
        },5,TimeUnit.MINUTES);

        reportTrafficSnapshot("init");
    }

    @Override
    public void onWifiStateChanged(int state) {
        // Only states 3 and 1 take a snapshot. Other Wi-Fi states, and the other callbacks of this
        // listener, do nothing.
        if(state == 3 || state == 1) {
            reportTrafficSnapshot("onWifiStateChanged");
        }
    }

    @Override
    public void onRssiChanged(int rssi) {

    }

    @Override
    public void onNetworkStateChanged(NetworkInfo networkInfo) {

    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> results) {

    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        // Only data-connection states 2 and 0 take a snapshot. The network type is ignored.
        if(state == 2 || state == 0) {
            reportTrafficSnapshot("onDataConnectionStateChanged");
        }
    }

    /**
     * The trigger string names the event that caused the snapshot.
     */
    private void reportTrafficSnapshot(String trigger) {
        JsonObject root = new JsonObject();
        JsonObject e = new JsonObject();
        e.putTimestamp("ts", Clock.now());
        e.put("trigger", trigger);
        e.putBoolean("isMobile", NetworkHelper.isMobileNetworkConnected());
        e.putLong("totalRx", TrafficStats.getTotalRxBytes());
        e.putLong("totalTx", TrafficStats.getTotalTxBytes());
        e.putLong("mobileRx", TrafficStats.getMobileRxBytes());
        e.putLong("mobileTx",TrafficStats.getMobileTxBytes());
        root.putObject("entry", e);

        CoreMediator.getInstance().setTag(TRACE_KEY, root.toString());
    }
}
