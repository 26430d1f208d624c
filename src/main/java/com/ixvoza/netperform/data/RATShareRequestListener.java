package com.ixvoza.netperform.data;

import java.util.TreeMap;

/**
 * The radio technology shares per day, keyed by the day's start. Called on the main thread.
 */
public interface RATShareRequestListener {

    void onRequestFinished(TreeMap<Long, RATShare> shares);
}
