package app.concurrent;

/**
 * Represent a scheduled future computation that can be {@link #cancel() canceled}.
 */
@SuppressWarnings("SameParameterValue")
public interface Cancelable {

    /**
     * Cancels any pending execution of this task.
     */
    void cancel();
}
