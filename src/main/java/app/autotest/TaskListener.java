package app.autotest;

/**
 * A Listener for various task events.
 */
public interface TaskListener {
    /**
     * Task progress event.
     */
    void onTaskProgress(AutoTask task);

    /**
     * Task has been started.
     */
    void onTaskStarted(AutoTask task);

    /**
     * Task has been interrupted.
     */
    void onTaskAborted(AutoTask task);

    /**
     * Task finished.
     */
    void onTaskFinished(AutoTask task);
    /**
     * Enum for possible task events.
     */
    enum Event {
        /**
         * One constant per callback above.
         */
        TASK_STARTED, TASK_ABORTED, TASK_FINISHED, TASK_PROGRESS
    }
}
