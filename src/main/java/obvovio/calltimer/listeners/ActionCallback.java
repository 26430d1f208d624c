package obvovio.calltimer.listeners;

/**
 * Tells the host that a step (plan saved, permissions granted) is done.
 */
public interface ActionCallback {
    void onAllowed();
}
