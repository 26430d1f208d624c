/*
 * Abstracts ConnectivityManager lookups: the active and all networks, their info, capabilities and
 * link properties, metering and callback registration. It also exposes an app-level data state
 * from NetworkStates and a ReflectiveCaller for the network monitor.
 */
package app.system.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.platform.services.NetworkStates;

import com.tm.netperform.ReflectiveCaller;

public interface ConnectivityProvider {

    NetworkCapabilities getNetworkCapabilities(Network activeNetwork);

    NetworkInfo getActiveNetworkInfo();

    void registerNetworkCallback(ConnectivityManager.NetworkCallback networkCallback);

    NetworkInfo getNetworkInfo(Network activeNetwork);

    void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback);

    boolean isActiveNetworkMetered();

    @Deprecated
    int getNetworkType();

    LinkProperties getLinkProperties(Network network);

    NetworkStates.DataState getNetworkStateSource();

    Network getActiveNetwork();

    ReflectiveCaller getNetworkMonitor();

    Network[] getAllNetworks();
}
