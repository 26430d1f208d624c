/*
 * Builds a WifiRecord for the network the device is connected to, from WifiManager's connection
 * info, its DHCP info and the one scan result whose BSSID matches the connection's BSSID. start
 * must run before getResult, which calls finish and returns the record from the latest start, or
 * null if start never ran. When the WifiManager is null or Wi-Fi is reported unavailable, the
 * record is still created but all three of its fields stay null.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.List;

public class CurrentWifi extends Measurement implements DataProvider {

    public WifiRecord wifiResult;

    @Override
    public void start(MeasurementContext instruction) {
        Context context = AppContextHolder.context.getApplicationContext();
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A fresh record on every start, so a failed check never leaves data from an earlier run
        // in the result.
        wifiResult = new WifiRecord();

        if (wifiMan != null && DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.isWifiAvailable()) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            ScanResult scan = null;
            if (wifiInf != null) {
                String bssid = wifiInf.getBSSID();
                try {
                    List<ScanResult> results = wifiMan.getScanResults();
                    if (results != null)
                        for (ScanResult candidate : results) {
                            // The first scan entry with the same BSSID wins; if none matches, or
                            // the connection info is null, scan stays null.
                            if (candidate.BSSID.equals(bssid)) {
                                scan = candidate;
                                break;
                            }
                        }
                } catch (SecurityException se) {

                    // insufficient permission, so we don't have scan results
                }
            }

            wifiResult.wifiInfo = wifiInf;
            wifiResult.dhcpInfo = wifiMan.getDhcpInfo();
            wifiResult.scanResult = scan;
        }
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return wifiResult;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CURRENT_WIFI;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
