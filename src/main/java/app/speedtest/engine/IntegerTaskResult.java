package app.speedtest.engine;

import json.JsonObject;

/**
 * A video source that could not be had: no address, only the code of the failure.
 */
public class IntegerTaskResult extends TaskResult2 {

    private final int code;

    public IntegerTaskResult(int code) {
        this.code = code;
    }

    @Override
    public void writeJson(JsonObject json) {
        super.writeJson(json);
        json.putLong("rc", code);
    }
}
