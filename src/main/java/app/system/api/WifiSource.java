/*
 * Abstracts Wi-Fi queries: connection, scans, saved networks, state, hotspot, DHCP and the enabled
 * flag; WifiDataProvider implements it over WifiManager.
 */
package app.system.api;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface WifiSource {
    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    List<WifiConfiguration> getConfiguredNetworks();

    int getWifiState();

    boolean isWifiApEnabled();

    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();
}
