package app.autotest;

/**
 * Hook into workers which allow customized
 * handling upon state changes.
 */
interface TaskWorkerCallback {

    /**
     * Handle a task worker's start.
     */
    void onStart();

    /**
     * Handle a task worker's stop.
     */
    void onStop();

    /**
     * Handle a task worker's cancel.
     */
    void onCancel();
}
