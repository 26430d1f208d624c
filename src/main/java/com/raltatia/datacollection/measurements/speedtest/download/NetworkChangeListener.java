/*
 * Forwards network-state callbacks from the test's PollerController to its event log. The initial
 * state is logged as NETWORK_DETECTED and later changes as NETWORK_CHANGED, each with TYPE and
 * SUBTYPE and the time elapsed since the test's startTime.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import com.raltatia.datacollection.measurements.EventParams;
import com.raltatia.datacollection.network.NetworkInfo2;
import com.raltatia.datacollection.network.StateChangeListener;

public class NetworkChangeListener implements StateChangeListener {

    public final DownloadTest test;

    public NetworkChangeListener(DownloadTest test) {
        this.test = test;
    }

    @Override
    public void onStateChanged(NetworkInfo2 state) {
        sendNetworkEvent("NETWORK_CHANGED", state);
    }

    @Override
    public void onInitialState(NetworkInfo2 state) {
        sendNetworkEvent("NETWORK_DETECTED", state);
    }

    /**
     * Builds the TYPE and SUBTYPE parameters from the callback's state before logging the event.
     */
    public final void sendNetworkEvent(String type, NetworkInfo2 state) {
        EventParams.EventParam[] stateParams = {
                new EventParams.EventParam("TYPE", state.type),
                new EventParams.EventParam("SUBTYPE", state.subtype)
        };
        DownloadTest test = this.test;
        test.eventLogger.logEvent(type, stateParams, test.elapsedTime());
    }
}
