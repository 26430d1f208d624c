/*
 * Implements WifiSource on top of the system WifiManager, which is looked up from the application
 * context on first use and cached. Each query falls back to a neutral value when the manager is
 * missing: null for connection and DHCP info, a new empty list for scans and configured networks,
 * WIFI_STATE_UNKNOWN, or false. The hotspot check calls WifiManager's hidden isWifiApEnabled
 * through reflection, only on SDK levels up to O.
 */
package app.platform.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.net.info.NetworkHelper;
import app.system.api.WifiSource;

import com.tm.netperform.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiDataProvider implements WifiSource {

    private Context context;
    private WifiManager wifiManager;
    /**
     * Static, so after one instance's reflective call fails, every instance skips it for the rest
     * of the process.
     */
    private static boolean wifiApMethodAvailable = true;

    WifiDataProvider(Context context) {
        this.context = context;
    }

    private WifiManager getWifiManager() {
        if(wifiManager == null) {
            // If the service lookup yields null the field stays null and the lookup is tried again
            // on the next call.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return  wifiManager;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        // getWifiManager fills the field, so wifiManager is non-null on the branch that uses it.
        if(getWifiManager() != null)
            return wifiManager.getConnectionInfo();
        else
            return null;
    }

    @Override
    public List<ScanResult> getScanResults() {
        if(getWifiManager() != null)
            return wifiManager.getScanResults();
        else
            return new ArrayList<>();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        if(getWifiManager() != null)
            return wifiManager.getConfiguredNetworks();
        else
            return new ArrayList<>();
    }

    @Override
    public int getWifiState() {
        if(getWifiManager() != null)
            return wifiManager.getWifiState();
        else
            return WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public boolean isWifiApEnabled() {

        // Three gates: a manager exists, no earlier reflective failure, and
        // DeviceInfo.getSdkVersion() is at most O (26); e.g. on 28 it goes straight to returning
        // false.
        if (getWifiManager() != null && wifiApMethodAvailable && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O) {

            try {
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                // setAccessible lets the call proceed even when the declared method is not public.
                method.setAccessible(true);
                Boolean enabled = (Boolean) method.invoke(wifiManager);
                final String msg = enabled.toString();
                Logger.log(NetworkHelper.class, "Method - isWifiApEnabled: " + msg);
                return enabled;
            } catch (Exception e) {
                // Remember that the hidden method is unavailable so it is not looked up again
                wifiApMethodAvailable = false;
                Logger.log(NetworkHelper.class, ">> Method - isWifiApEnabled is not existing <<");
            }
        }
        // Reached when any gate fails or the reflective call throws, so false here means the
        // hotspot was not found enabled.
        Logger.log(NetworkHelper.class, "Wifi AP is not enabled.");
        return false;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        if(getWifiManager() != null)
            return wifiManager.getDhcpInfo();
        else
            return null;
    }

    @Override
    public boolean isWifiEnabled() {
        // The short-circuit keeps isWifiEnabled from being called when there is no manager.
        return getWifiManager() != null && wifiManager.isWifiEnabled();
    }
}
