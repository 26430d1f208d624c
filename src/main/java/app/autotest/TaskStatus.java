package app.autotest;

/**
 * Indicates the execution status of an AutoTask
 */
public enum TaskStatus {
    /**
     * AutoTask created, no execution details yet
     */
    INIT(0),
    /**
     * Task executed successfully
     */
    SUCCESS(1),
    /**
     * Task cannot be executed
     */
    BLOCKED(2),
    /**
     * Task did not finish in time
     */
    EXTERNAL_TIMEOUT(3),
    /**
     * TaskResult has the run condition failure reason
     */
    RUN_CONDITION_FAILED(4),
    /**
     * Task finished with an internal exception
     */
    INNER_EXCEPTION(5),
    /**
     * for default fallback
     */
    UNDEFINED(6);

    /**
     * getCode returns this fixed number, from 0 to 6, not the ordinal, so reordering constants
     * leaves codes unchanged.
     */
    private final int code;

    TaskStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
