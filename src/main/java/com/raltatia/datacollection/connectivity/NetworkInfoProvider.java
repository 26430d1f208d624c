package com.raltatia.datacollection.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.network.NetworkInfo2;
import com.raltatia.datacollection.network.NetworkSource;
import com.raltatia.datacollection.network.TelephonyProvider;
import com.raltatia.datacollection.device.DeviceCapabilities;

/**
 * Reads connection and cellular network types from system services of the application context.
 */
public class NetworkInfoProvider implements NetworkSource {
    public final TelephonyManager telephonyManager;
    public final ConnectivityManager connectivityManager;

    /**
     * Constructs a new {@link NetworkInfoProvider} instance.
     *
     * @param context               - The {@link Context} object.
     * @param telephonyHelper - The {@link TelephonyProvider} object.
     */
    public NetworkInfoProvider(Context context, TelephonyProvider telephonyHelper) {
        // Both managers come from the application context, so this object keeps no reference to a
        // shorter-lived context.
        this.telephonyManager = telephonyHelper.getDefaultTelephonyManager(context.getApplicationContext());
        this.connectivityManager = (ConnectivityManager) context
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Retrieves the current the connection type.
     *
     * @return - The type of the active network, -2 if the network state permission is missing,
     * -3 if the {@link ConnectivityManager} was unable to be retrieved or -1 if there is
     * no active network.
     */
    public int getConnectionType() {
        // The permission check runs first, so a missing permission reports -2 even when no
        // ConnectivityManager is available.
        if (!DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.hasExplicitNetworkStatePermission()) {
            return -2;
        }

        if (connectivityManager == null) {
            return -3;
        }

        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            // Passed through unchanged from NetworkInfo.getType(), so it holds a
            // ConnectivityManager TYPE_* value.
            return activeNetworkInfo.getType();
        }
        return -1;
    }

    /**
     * Retrieves the cellular network type.
     *
     * @return - The cellular network type as reported by {@link TelephonyManager#getNetworkType()},
     * or -1 if the {@link TelephonyManager} was unable to be retrieved.
     */
    public int getCellNetworkType() {
        // Here -1 only means there is no TelephonyManager. Otherwise the platform's network type
        // is returned as-is.
        return telephonyManager != null
                ? telephonyManager.getNetworkType()
                : -1;
    }

    /**
     * The connection and cellular network types, with the active network's type and subtype (-1
     * without an active network or the permission to read it).
     */
    @Override
    public NetworkInfo2 read() {
        NetworkInfo2 info = new NetworkInfo2();
        info.connectionType = getConnectionType();
        info.networkType = getCellNetworkType();
        NetworkInfo active = info.connectionType >= 0 ? connectivityManager.getActiveNetworkInfo() : null;
        info.type = active != null ? active.getType() : -1;
        info.subtype = active != null ? active.getSubtype() : -1;
        return info;
    }
}
