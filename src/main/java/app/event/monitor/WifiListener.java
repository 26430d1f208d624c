/*
 * Callbacks WifiReceiver calls for network state, Wi-Fi state, scan results and RSSI changes.
 */
package app.event.monitor;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiListener {

    void onNetworkStateChanged(NetworkInfo wifiInfo);

    void onWifiStateChanged(int value);

    void onScanResultsAvailable(List<ScanResult> results);

    void onRssiChanged(int value);
}
