package app.net.usage;

import app.cell.CellLocationInfo;

import java.util.HashMap;

/**
 * One sample of the device's total byte counters, with the network, the radio and the per-uid
 * counters (attached to the second and the last sample of a session).
 */
class TrafficSample {
    long timestamp;
    long rxBytes;
    long txBytes;
    boolean mobileNetwork;
    boolean screenOn;
    CellLocationInfo cell;
    String app;
    String signalLog;
    long signalTimestamp;
    int radioCode;
    int signalLevel;
    Boolean dataState;
    HashMap<Integer, UidSnapshot> uidSnapshots = new HashMap<>();
}
