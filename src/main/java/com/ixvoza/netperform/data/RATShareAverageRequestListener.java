package com.ixvoza.netperform.data;

/**
 * The radio technology shares averaged over the days with data. Called on the main thread.
 */
public interface RATShareAverageRequestListener {

    void onRequestFinished(RATShare share);
}
