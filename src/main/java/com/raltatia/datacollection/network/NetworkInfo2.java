package com.raltatia.datacollection.network;

/**
 * One reading of the network: the connection type (ConnectivityManager TYPE_* or a negative code),
 * the cellular network type (TelephonyManager NETWORK_TYPE_*) and the active network's type and
 * subtype names.
 */
public class NetworkInfo2 {
    public final int connectionType;
    public final int networkType;
    public final String type;
    public final String subtype;

    public NetworkInfo2(int connectionType, int networkType, String type, String subtype) {
        this.connectionType = connectionType;
        this.networkType = networkType;
        this.type = type;
        this.subtype = subtype;
    }
}
