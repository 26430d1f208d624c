package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * The battery states of a battery request, keyed by time. Called on the main thread.
 */
public interface BatteryRequestListener {

    void onRequestFinished(TreeMap<Long, BatteryUsageInfo> history);
}
