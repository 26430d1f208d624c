/*
 * Receives the initial NetworkInfo2 and then each later change.
 */
package com.raltatia.datacollection.network;

public interface StateChangeListener {
    void onInitialState(NetworkInfo2 networkInfo);

    void onStateChanged(NetworkInfo2 networkInfo);
}
