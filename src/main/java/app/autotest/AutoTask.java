package app.autotest;

import java.util.Random;

import app.core.CoreConfig;
import app.core.CoreMediator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AutoTask represents a single task configuration.
 * It is built from a JSONObject with a given type (AUTOSPEEDTEST, CALLEVENT, DATA_TRANSMISSION_TASK).
 */
public class AutoTask {
    /**
     * Configuration for the speedtest task.
     */
    public SpeedTestConfig speedTest;
    /**
     * Configuration for the call.
     */
    public CallConfig callConfig;
    /**
     * AutoTest data task configuration.
     */
    public DataConfig dataConfig;
    CallReport details;
    /**
     * Task result code.
     */
    public TaskResult result;
    public int retries;
    boolean running = false;
    boolean finished = false;
    private int randomId = 0;
    AutoTestRunnable cancelHandle = null;

    /**
     * Timeout of the task in seconds.
     * If this value is -1 the timeout is disabled.
     * <p> {@link TaskStatus#EXTERNAL_TIMEOUT} is the new status in case of timeout.
     */
    public long timeoutSec = -1;
    /**
     * Current state.
     * <p>INIT state in a new instance of this class.
     * <p>EXTERNAL_TIMEOUT is set if the job hasn't completed before the timeout.
     * <p>Tasks set RUN_CONDITION_FAILED if run condition are not met or
     * <p>INNER_EXCEPTION - as value of this field in case of Android/Core related exceptions.
     * <p>Finished tasks set SUCCESS.
     * @see TaskStatus for more info
     */
    public TaskStatus state = TaskStatus.INIT;
    /**
     * Whether the task is whitelisted.
     */
    public boolean whitelisted=false;
    TaskType type;
    long taskId;
    /**
     * Task's execution period.
     */
    public long execPeriod;

    /**
     * Constructor.
     */
    public AutoTask(JSONObject properties, JSONObject st_default, JSONObject call_default, JSONObject data_default) {
        // Any exception while reading is logged and swallowed, so the object can be left partly
        // filled: keys read before the failure keep their values and later fields keep their
        // defaults.
        try {
            if (properties.has("core.auto.cfg.task.type")) {
                type = TaskType.fromCode(properties.getInt("core.auto.cfg.task.type"));
            }
            if (properties.has("core.auto.cfg.task.id")) {
                taskId = properties.getLong("core.auto.cfg.task.id");
            } else {
                // Without a configured id a random long is drawn, so each construction from the
                // same JSON gets a different id; toJson writes the id back, so rebuilding from
                // that output keeps it.
                taskId = new Random().nextLong();
            }
            if (properties.has("core.auto.cfg.task.rnd")) {
                randomId = properties.getInt("core.auto.cfg.task.rnd");
            } else {
                // A generated randomId is in 0..999; it is the suffix of getKey.
                randomId = new Random().nextInt(1000);
            }
            if (properties.has("core.auto.cfg.task.exeper")) {
                execPeriod = properties.getLong("core.auto.cfg.task.exeper");
            }
            if (properties.has("core.auto.cfg.task.to")) {
                timeoutSec = properties.getLong("core.auto.cfg.task.to");
            }
            // Each init method checks the type key against its own code and builds its config only
            // on a match; configs of other types stay null.
            initCallEvent(properties, call_default);
            initSpeedTest(properties, st_default);
            initDataTask(properties, data_default);
            if(properties.has("core.auto.cfg.task.wl")){
                // Only the value 1 marks the task whitelisted; any other value leaves it false.
                this.whitelisted = properties.optInt("core.auto.cfg.task.wl",0)==1;
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Init Data transmission task
     */
    private void initDataTask(JSONObject properties, JSONObject data_settings) throws JSONException {
        // Defaults are applied first and the task's own "data" object second, so the task's object
        // is read last.
        if (properties.has("core.auto.cfg.task.type") &&
                properties.getInt("core.auto.cfg.task.type") == TaskType.DATA_TRANSMISSION_TASK.getCode()) {
            dataConfig = new DataConfig();
            if (data_settings != null) {
                dataConfig.fromJson(data_settings);
            }
            if (properties.has("core.auto.cfg.task.data")) {
                JSONObject dt_json = properties.getJSONObject("core.auto.cfg.task.data");
                dataConfig.fromJson(dt_json);
            }
        }
    }

    /**
     * Init SpeedTest
     */
    private void initSpeedTest(JSONObject properties, JSONObject st_default_conf) throws JSONException {
        // The speedtest base comes from newSpeedTest; defaults and then the task's "st" object are
        // loaded on top, in that order.
        if (properties.has("core.auto.cfg.task.type") &&
                properties.getInt("core.auto.cfg.task.type") == TaskType.AUTOSPEEDTEST.getCode()) {
            speedTest = newSpeedTest(properties);
            if (st_default_conf != null) {
                speedTest.applyJson(st_default_conf);
            }
            if (properties.has("core.auto.cfg.task.st")) {
                JSONObject st_json = properties.getJSONObject("core.auto.cfg.task.st");
                speedTest.applyJson(st_json);
            }
        }
    }

    /**
     * Init call configuration
     */
    private void initCallEvent(JSONObject properties, JSONObject call_settings) throws JSONException {
        if (properties.has("core.auto.cfg.task.type") &&
                properties.getInt("core.auto.cfg.task.type") == TaskType.CALLEVENT.getCode()) {
            // Same order as the other types: shared call defaults first, then the task's "call"
            // object, whose present keys overwrite them in loadFrom.
            callConfig = new CallConfig();
            //put default settings first
            if (call_settings != null) {
                callConfig.loadFrom(call_settings);
            }
            if (properties.has("core.auto.cfg.task.call")) {
                JSONObject info_json = properties.getJSONObject("core.auto.cfg.task.call");
                callConfig.loadFrom(info_json);
            }
        }
    }

    /**
     * Get type of the current configuration task.
     * @return task type
     */
    public TaskType getType() {
        return type;
    }

    /**
     * Get max allowed duration of the task.
     * @return  max allowed duration of task
     */
    public long getDuration() {
        // Result is in milliseconds; 60 000 is used for data tasks and when the matching config is
        // null.
        long result = 60 * 1000; //default
        if (type == TaskType.AUTOSPEEDTEST && speedTest != null) {
            // Adds 120 000 to the video duration, e.g. 30 000 gives 150 000.
            result = speedTest.getVideoDur() + 120 * 1000;
        }
        if (type == TaskType.CALLEVENT && callConfig != null) {
            long ms = callConfig.getCallType() == CallConfig.CallType.MO_CALL
                    ? callConfig.getMoDuration() : callConfig.getMtDuration();
            // Call durations are configured in seconds, e.g. 45 gives 45 000; an unset duration
            // gives 0, not the default.
            result = ms * 1000;
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("core.auto.cfg.task.type", type.getCode());
            obj.put("core.auto.cfg.task.id", taskId);
            obj.put("core.auto.cfg.task.rnd", randomId);
            obj.put("core.auto.cfg.task.exeper", execPeriod);
            obj.put("core.auto.cfg.task.to", timeoutSec);
            obj.put("core.auto.cfg.task.wl",whitelisted?1:0);
            if (speedTest != null) {
                obj.put("core.auto.cfg.task.st", speedTest.toJson());
            }
            if (callConfig != null) {
                obj.put("core.auto.cfg.task.call", callConfig.toJson());
            }
            if(dataConfig != null){
                obj.put("core.auto.cfg.task.data", dataConfig.toJson());
            }
        } catch (JSONException e) {
            CoreMediator.logException(e);
        }
        return obj;
    }

    /**
     * With a positive def flag the app-wide speedtest settings seed a new instance built from
     * their JSON; otherwise an empty config is used.
     */
    private SpeedTestConfig newSpeedTest(JSONObject properties) {
        SpeedTestConfig speedTestConf;
        // default config will be inserted only if default_flag is positive
        if (properties.has("core.auto.cfg.task.def") &&
                properties.optInt("core.auto.cfg.task.def") > 0) {
            // if it is, input to the constructor corresponding values
            CoreConfig appConfig = CoreMediator.getAppSettings();
            if (appConfig.getConnSettings() != null) {
                speedTestConf = new SpeedTestConfig(appConfig.getConnSettings().toJson());
            } else {
                speedTestConf = new SpeedTestConfig();
            }
        } else {
            speedTestConf = new SpeedTestConfig();
        }
        return speedTestConf;
    }

    String getKey(){
        // Key is "com.tm.autotest." + the type's toString + "." + randomId; two tasks of the same
        // type with the same randomId get the same key.
        return "com.tm.autotest." +this.type.toString() +"."+this.randomId;
    }

    /**
     * Clear the task to avoid conflicts in case
     * it has been started twice.
     */
    void reset(){
        // The previous run handle is finished before the flags return to INIT; cancelHandle itself
        // is kept.
        if(cancelHandle!=null){
            cancelHandle.finish();
        }
        this.state = TaskStatus.INIT;
        this.finished = false;
        this.running = false;
    }

    /**
     * Appends to the caller's buffer and returns its whole contents, including anything already in
     * it.
     */
    String appendTo(StringBuilder buf){
        buf.append("tt{");
        buf.append(type.getCode());
        buf.append("}");
        buf.append("ti{");
        buf.append(taskId);
        buf.append("}");
        buf.append("rnd{");
        buf.append(randomId);
        buf.append("}");
        buf.append("ex{");
        buf.append(execPeriod);
        buf.append("}");
        buf.append("to{");
        buf.append(timeoutSec);
        buf.append("}");
        buf.append("wl{");
        buf.append(whitelisted?"1":"0");
        buf.append("}");
        if(speedTest!=null){   speedTest.describe(buf); }
        if(callConfig!=null){   callConfig.appendTo(buf);   }
        if(dataConfig!=null){   dataConfig.describe(buf);}
        return buf.toString();
    }//end method

}//end class
