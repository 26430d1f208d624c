package com.ixvoza.netperform.speedtest;

import android.webkit.WebView;

import com.ixvoza.netperform.speedtest.result.TaskResult;

/**
 * Implement this listener in order to monitor events during a speed test.
 */
public interface SpeedTestListener {
    /**
     * Enumeration for reasons why a speed test was skipped.
     */
    enum SkipReason {
        /**
         * The speed test server is not available.
         */
        SERVER_NOT_AVAILABLE,
        /**
         * The device is in roaming.
         */
        IN_ROAMING,
        /**
         * Data collection is disabled.
         */
        DATA_COLLECTION_INACTIVE,
        /**
         * The user has not granted the required permissions.
         */
        MISSING_PERMISSIONS,
        /**
         * The speed test was deactivated remotely
         */
        DEACTIVATED_REMOTELY,
        /**
         * Network is not connected to internet
         */
        NETWORK_NOT_CONNECTED
    }

    /**
     * Enumeration for reasons why a speed test was canceled.
     */
    enum CancelReason {
        /**
         * Each constant has a fixed integer code that fromInteger maps back, so changing a code
         * changes how stored or passed values are read.
         */
        CANCELED_BY_USER(0),
        CANCELED_RADIO_OFF(1),
        CANCELED_ERROR(2);

        /**
         * Code returned by toInteger. It must match the case labels in fromInteger for the two to
         * round-trip.
         */
        private final int value;

        CancelReason(int value) {
            this.value = value;
        }

        /**
         * 0 and 1 map to their constants. Every other value, including negatives, falls back to
         * CANCELED_ERROR, so 2 and 99 both return it.
         */
        public static CancelReason fromInteger(int value) {
            switch (value) {
                case 0:
                    return CANCELED_BY_USER;
                case 1:
                    return CANCELED_RADIO_OFF;
                default:
                    return CANCELED_ERROR;
            }
        }

        /**
         * Get a value representing the given cancel reason.
         *
         * @return Value.
         */
        public int toInteger() {
            return value;
        }
    }

    /**
     * The speed test was skipped and will not be executed.
     */
    void onSpeedTestDidNotStart(SkipReason reason);

    /**
     * The speed test was started.
     *
     * @param speedtestIdentifier A value, which uniquely identifies the speed test.
     */
    void onSpeedtestDidStart(String speedtestIdentifier);

    /**
     * The speed test was canceled.
     */
    void onSpeedtestDidCancel(String speedtestIdentifier, CancelReason reason);

    /**
     * The speed test was finished successfully.
     */
    void onSpeedtestDidFinish(String speedtestIdentifier);

    /**
     * Get notified whenever the server related requests of a speed test have finished.
     */
    void onSpeedtestServerRequestDidFinish();

    /**
     * Get notified whenever the server related requests of a speed test are started.
     */
    void onSpeedtestServerRequestDidStart();

    /**
     * A task is about to be started.
     *
     * @param taskType The type of the task.
     */
    void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType);

    /**
     * A task has been finished. The listener will be provided with the results corresponding to the different task types.
     *
     * @param taskType The type of the task.
     * @param result   The result of the task.
     */
    void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result);

    /**
     * Get notified whenever the status of a task has changed.
     *
     * @param taskType       The type of the task.
     * @param progress       The progress of the task.
     * @param currentBitrate The current bitrate.
     */
    void onSpeedtestTask(SpeedTest.TaskType taskType, double progress, double currentBitrate);

    /**
     * Get the web view used by the speed test.
     */
    WebView getWebView();
}
