/*
 * Owns the background polling thread. start launches a NetworkPollTask that reads this
 * controller's source and listener, stop interrupts that thread, and hasChanged decides which
 * readings count as changes.
 */
package com.raltatia.datacollection.network;

public class PollerController {

    public NetworkSource source;
    public StateChangeListener listener;
    public Thread thread;

    public PollerController(NetworkSource source, StateChangeListener listener) {
        this.source = source;
        this.listener = listener;
    }

    public boolean start() {
        // A new thread starts when there is none, the old one has ended, or it has been
        // interrupted; otherwise start returns false.
        boolean shouldStart = thread == null || !thread.isAlive() || thread.isInterrupted();
        if (shouldStart) {
            thread = new Thread(new NetworkPollTask(this));
            thread.setName("CONTINUOUS_NETWORK_DETECTOR_THREAD");
            thread.start();
            return true;
        }
        return false;
    }

    public boolean stop() {
        if (thread != null && thread.isAlive()) {
            // This only sets the interrupt flag; the task's loop ends at its next check.
            thread.interrupt();
            return true;
        }
        return false;
    }

    public static boolean hasChanged(PollerController poller, NetworkInfo2 last, NetworkInfo2 current) {
        // Only the connection and cellular types are compared, so changes in type or subtype alone
        // are not reported.
        return (last.connectionType != current.connectionType || last.networkType != current.networkType);
    }
}
