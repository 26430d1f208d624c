/*
 * Polls the controller's network source about every 300 ms. The first reading is reported as the
 * initial state; after that, only readings whose connection type or cellular type differ from the
 * last reported one are reported.
 */
package com.raltatia.datacollection.network;

public class NetworkPollTask implements Runnable {

    public final PollerController poller;

    public NetworkPollTask(PollerController poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        NetworkInfo2 last = poller.source.read();

        if (poller.listener != null) {
            poller.listener.onInitialState(last);
        }

        while (!Thread.currentThread().isInterrupted()) {
            NetworkInfo2 current = poller.source.read();
            if (PollerController.hasChanged(poller, last, current)) {
                if (poller.listener != null) {
                    poller.listener.onStateChanged(current);
                }
                // last moves only when a change is reported, so each comparison is against the
                // most recently reported state.
                last = current;
            }

            ThreadUtils.sleep(300L);
        }
    }

}
