package obvovio.calltimer.listeners;

/**
 * Reports a picked value (the bill day).
 */
public interface ValueListener {
    void onValueChanged(int value);
}
