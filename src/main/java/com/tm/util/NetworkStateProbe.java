package com.tm.util;

import app.platform.services.DeviceInfo;
import app.platform.services.NetworkStates;
import app.system.api.ConnectivityProvider;

/**
 * Whether the data-saver mode (the platform's background-data restriction, API 24 and later)
 * restricts this app, and what the previous look found.
 */
public final class NetworkStateProbe {

    private static boolean lastActive = false;
    private static boolean previousActive = false;

    private NetworkStateProbe() {
    }

    public static synchronized boolean isDataModeActive() {
        boolean active = false;
        if (DeviceInfo.getSdkVersion() >= 24) {
            ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
            active = cp != null && cp.getNetworkStateSource() == NetworkStates.DataState.ENABLED;
        }
        previousActive = lastActive;
        lastActive = active;
        return active;
    }

    public static synchronized boolean wasDataModeActive() {
        return previousActive;
    }
}
