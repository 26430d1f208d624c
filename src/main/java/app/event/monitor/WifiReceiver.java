/*
 * Turns four WifiManager broadcasts into WifiListener callbacks. The filter for those actions is
 * registered in onFirstListenerAdded and removed in onLastListenerRemoved. handleBroadcast first
 * maps the action to a numeric code from 0 to 3, then a second switch reads the payload. Scan
 * results come from the WifiSource; the other three values come from intent extras. Any exception
 * is logged, and no callback runs for the intent that caused it.
 */
package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.WifiSource;
import com.tm.netperform.Logger;

import java.util.List;

public class WifiReceiver extends BroadcastMonitor<WifiListener> {
    /**
     * May be null; scan result broadcasts are then ignored.
     */
    private WifiSource wifiInfo;

    WifiReceiver(Context context) {
        super(context);
        wifiInfo = DeviceInfo.getWifiSource();
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // No explicit null check: a null intent throws at getExtras and ends up in the catch
        // below.
        try {
            Bundle intentBundle = intent.getExtras();

            int type;
            String action = intent.getAction();

            // isEmpty covers both null and "", so the string switch below never sees null.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Example: RSSI_CHANGED_ACTION maps to 2. Any other action maps to -1, which has no
            // case below, so nothing is notified.
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    type = 0;
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    type = 1;
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    type = 2;
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    type = 3;
                    break;
                default:
                    type = -1;
            }

            switch (type) {
                case 0:
                    if(wifiInfo != null) {
                        // The scan list is not taken from the intent; it is read from the
                        // WifiSource when the broadcast arrives.
                        notifyScanResultsAvailable(wifiInfo.getScanResults());
                    }
                    break;
                case 1:
                    // A missing extra passes null through to every listener.
                    if (intentBundle != null)
                        this.notifyNetworkStateChanged((NetworkInfo) intentBundle.get("networkInfo"));
                    break;
                case 3:
                    if (intentBundle != null)
                        this.notifyWifiStateChanged((Integer) intentBundle.get("wifi_state"));
                    break;
                // Cases are matched by value, so their order does not matter.
                case 2:
                    if (intentBundle != null)
                        this.notifyRssiChanged((Integer) intentBundle.get("newRssi"));
                    break;
            }

        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROWifiChangedListener");
        /* Unregister listener or receiver */
        unregisterReceiver();
    }

    protected void notifyWifiStateChanged(int value) {
        for (WifiListener listener : getListeners()) {
            listener.onWifiStateChanged(value);
        }
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROWifiChangedListener");

        // The actions added here must match those in handleBroadcast's first switch; any other
        // action maps to -1 and is ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(intentFilter);
    }

    protected void notifyNetworkStateChanged(NetworkInfo wifiInfo) {
        for (WifiListener listener : getListeners()) {
            listener.onNetworkStateChanged(wifiInfo);
        }
    }

    protected void notifyScanResultsAvailable(List<ScanResult> results) {
        for (WifiListener listener : getListeners()) {
            listener.onScanResultsAvailable(results);
        }
    }

    protected void notifyRssiChanged(int rssiInfo) {
        for (WifiListener listener : getListeners()) {
            listener.onRssiChanged(rssiInfo);
        }
    }
}
