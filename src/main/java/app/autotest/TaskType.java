package app.autotest;

/**
 * The kinds of task an auto-test sequence runs (the config's core.auto.cfg.task.type code): a
 * speed test, a test call, a data transmission.
 */
public enum TaskType {
    UNDEFINED(0),
    AUTOSPEEDTEST(1),
    CALLEVENT(2),
    DATA_TRANSMISSION_TASK(3);

    private final int code;

    TaskType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static TaskType fromCode(int code) {
        for (TaskType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
