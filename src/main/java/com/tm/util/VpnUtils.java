package com.tm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.core.CoreMediator;

/**
 * Whether traffic currently goes through a VPN; NetworkHelper keeps mobile data measurements off
 * then.
 */
public final class VpnUtils {

    private VpnUtils() {
    }

    public static boolean isVpnActive() {
        ConnectivityManager cm = (ConnectivityManager) CoreMediator.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm == null ? null
                : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
