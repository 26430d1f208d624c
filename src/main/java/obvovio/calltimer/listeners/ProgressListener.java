package obvovio.calltimer.listeners;

/**
 * Asks the listener to act on the row at position (the free-app group's delete button).
 */
public interface ProgressListener {
    void onProgress(int position);
}
