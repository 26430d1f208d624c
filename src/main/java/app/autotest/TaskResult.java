package app.autotest;

/**
 * Contains the details of a task execution failure
 */
public enum TaskResult {
    /**
     * Run conditions passed
     */
    PASSED(0x00),
    /**
     * run cancelled, battery too low and not charging
     */
    FAILED_REASON_BATTERY_LEVEL(0x01),
    /**
     * run cancelled, device not charging
     */
    FAILED_REASON_PLUGGED_STATE(0x02),
    /**
     * no network connection
     */
    FAILED_REASON_RADIO_OFF(0x03),
    /**
     * execution failed, necessary permission not granted
     */
    FAILED_PERMISSION_REQUIRED(0x04),
    /**
     * execution failed, test cannot run via this network type
     */
    FAILED_DATA_TRANS_NETWORK_TYPE(0x05),
    /**
     * execution failed, data transfer delayed
     */
    FAILED_DATA_TRANS_DELAY(0x06),
    /**
     * default case only
     */
    UNDEFINED(0x07);

    /**
     * AutoSpeedTestHandler's run check returns only PASSED, FAILED_REASON_BATTERY_LEVEL or
     * FAILED_REASON_RADIO_OFF and stores failures in task.result.
     */
    TaskResult(int code) {
    }
}
