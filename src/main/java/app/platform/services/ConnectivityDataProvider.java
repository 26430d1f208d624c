package app.platform.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.system.api.ConnectivityProvider;

import com.tm.netperform.ReflectiveCaller;

/**
 * {@link ConnectivityProvider} on the platform's ConnectivityManager.
 */
@SuppressWarnings("deprecation")
class ConnectivityDataProvider implements ConnectivityProvider {

    private final Context context;
    private final ConnectivityManager manager;

    ConnectivityDataProvider(Context context) {
        this.context = context;
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities(Network activeNetwork) {
        return manager.getNetworkCapabilities(activeNetwork);
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        return manager.getActiveNetworkInfo();
    }

    @Override
    public void registerNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        manager.registerNetworkCallback(new android.net.NetworkRequest.Builder().build(), networkCallback);
    }

    @Override
    public NetworkInfo getNetworkInfo(Network activeNetwork) {
        return manager.getNetworkInfo(activeNetwork);
    }

    @Override
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        manager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public boolean isActiveNetworkMetered() {
        return manager.isActiveNetworkMetered();
    }

    @Override
    public int getNetworkType() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    @Override
    public LinkProperties getLinkProperties(Network network) {
        return manager.getLinkProperties(network);
    }

    @Override
    public NetworkStates.DataState getNetworkStateSource() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NetworkStates.DataState.UNKNOWN;
        }
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony.isDataEnabled() ? NetworkStates.DataState.ENABLED : NetworkStates.DataState.DISABLED;
        } catch (SecurityException e) {
            return NetworkStates.DataState.UNKNOWN;
        }
    }

    @Override
    public Network getActiveNetwork() {
        return manager.getActiveNetwork();
    }

    @Override
    public ReflectiveCaller getNetworkMonitor() {
        return new ReflectiveCaller(manager, ConnectivityManager.class);
    }

    @Override
    public Network[] getAllNetworks() {
        return manager.getAllNetworks();
    }
}
