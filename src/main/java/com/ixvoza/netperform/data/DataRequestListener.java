package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * The values per day of a data request, keyed by the day's start. Called on the main thread.
 */
public interface DataRequestListener {

    void onRequestFinished(TreeMap<Long, Long> history);
}
