package com.ixvoza.netperform.data;

import java.util.LinkedHashMap;

/**
 * The apps with the largest shares of the traffic (share in percent by app), largest first, or why
 * they cannot be given. Called on the main thread.
 */
public interface TopTenAppsRequestListener {

    void onRequestFinished(LinkedHashMap<String, Double> appShares);

    void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason);
}
