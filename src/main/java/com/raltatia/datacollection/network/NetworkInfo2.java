package com.raltatia.datacollection.network;

/**
 * The network in use: connection type and cellular network type, and the active network's type
 * and subtype.
 */
public class NetworkInfo2 {
    public int connectionType;
    public int networkType;
    public int type;
    public int subtype;
}
