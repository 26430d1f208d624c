/*
 * Holds one automatic test sequence: its id, start time, duration in minutes, optional bounding
 * box, run flags and its list of AutoTask entries. save writes it as a Base64 JSON string to app
 * preferences, and load reads it back through parseEncoded and parseJson. The JSON constructor and
 * ConfigBuilder also fill fields through parseJson. getEndTime and getTotalDuration derive the
 * sequence's time span from these fields, and describe gives a compact text form.
 */
package app.autotest;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.CoreMediator;
import app.net.info.Clock;
import app.prefs.AppPrefs;
import app.traffic.GeoBoxes;
import com.tm.netperform.DateFormatter;

/**
 * Wraps the metadata of AutoTest configuration including presentation of the
 * individual AutoTasks and sequence information such as
 * geofencing/boundingbox data. Encodes and decodes task
 * structures to / from JSON
 */
public class AutoTestConfig {
    /**
     * When set, getTotalDuration adds up the task spans; otherwise it takes the largest one.
     */
    public boolean queuedExecution = false;
    /**
     * used to acquire a wakelock for whole duration of the sequence
     */
    boolean acquireWakelock = false;
    /**
     * holding task configuration meta
     */
    public List<AutoTask> tasks = new ArrayList<>();
    /**
     * enable logging for the test task
     */
    boolean loggingEnabled = false;

    /**
     * id of the configuration
     */
    long configId = -1L;
    /**
     * Tests start timestamp
     */
    long startTimestamp = 0;
    /**
     * Overall duration of the Auto Task in minutes
     */
    long duration = 0;
    /**
     * bounding area of the sequence
     */
    GeoBoxes.GeoBox boundingArea = null;
    /**
     * whether the tasks are started automatically
     */
    boolean autoStart;
    /**
     * Reported only by describe and toString; it is not written to or read from the JSON.
     */
    private final static int configVersion = 4;
    /**
     * Holds the creation time; parseJson replaces it only when a positive stored value exists.
     */
    private long configInitTs = 0L;

    public AutoTestConfig() {
        // boundingArea is created here so that parseJson can set its fields without a null check.
        this.configInitTs = Clock.now();
        this.boundingArea = new GeoBoxes.GeoBox();
    }

    /**
     * Creates a string representing encoded JSON object
     *
     * @return a string representing this object or an empty String
     */

    private String encodeConfig() {
        // Stays empty if any step throws, and load treats an empty stored string as nothing to
        // restore.
        String ret = "";
        try {
            JSONObject o = new JSONObject();
            o.put("core.auto.cfg.id", this.configId);
            o.put("core.auto.cfg.start", this.startTimestamp);
            o.put("core.auto.cfg.dur", this.duration);
            // Stored as 1 or 0 to match parseJson's test for a value above 0.
            o.put("core.auto.cfg.autostart", this.autoStart ? 1 : 0);
            o.put("core.auto.cfg.intitts", this.configInitTs);
            // Bounds are written only when valid; a config without them reads back with each bound
            // at -1.0.
            if (this.boundingArea != null) {
                if (this.boundingArea.isValid()) {
                    o.put("core.auto.cfg.bound.latcenter", this.boundingArea.centerLat);
                    o.put("core.auto.cfg.bound.loncenter", this.boundingArea.centerLon);
                    o.put("core.auto.cfg.bound.latradius", this.boundingArea.radiusLat);
                    o.put("core.auto.cfg.bound.lonradius", this.boundingArea.radiusLon);
                }
            }
            o.put("core.auto.cfg.seq.queued", this.queuedExecution ? "1" : "0");
            o.put("core.auto.cfg.seq.wl", this.acquireWakelock ? "1" : "0");
            o.put("core.auto.cfg.log", this.loggingEnabled ? "1" : "0");
            // Tasks whose toJson gives null are dropped; with no tasks the key is left out and
            // parseJson reads none.
            if (this.tasks != null) {
                if (!this.tasks.isEmpty()) {
                    JSONArray ar = new JSONArray();
                    for (AutoTask task : this.tasks) {
                        JSONObject encoded = task.toJson();
                        if (encoded != null)
                            ar.put(encoded);
                    }
                    o.put("core.auto.cfg.seq.tasks", ar);
                }
            }
            // NO_WRAP keeps the result on one line, and parseEncoded decodes with the same flag.
            ret = Base64.encodeToString(o.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return ret;
    }

    /**
     * Empties the configuration data
     */
    public void clear() {
        // Only tasks, id and the queued flag are reset; times, bounds and the other flags are
        // kept.
        if (this.tasks != null && !this.tasks.isEmpty()) {
            this.tasks.clear();
        }
        this.configId = -1L;
        this.queuedExecution = false;
    }

    /**
     * Saves the whole config
     */
    public void save() {
        String str = encodeConfig();
        // A failed encode stores an empty string, which makes the next load return false.
        AppPrefs.setAutotestCfg(str);
    }

    /**
     * Loads the whole config
     * @return whether restoring the config has succeeded
     */
    public boolean load() {
        boolean ret = false;
        String raw = AppPrefs.getAutotestCfg();
        // Null or empty preferences return false without parsing.
        if (raw != null && raw.length() > 0)
            ret = parseEncoded(raw);
        return ret;
    }


    /**
     * Determines if bounds are set or not
     * @return boolean whether a valid bounding area has been set
     */
    boolean hasBoundingArea() {
        return this.boundingArea != null && this.boundingArea.isValid();
    }

    /**
     * Creates a hierarchical description of the config contents
     * @return String
     */
    String describe() {
        // Each field is written as a short key with its value in braces, followed by the box if it
        // is valid and each task as t<index>{...}.
        StringBuilder sb = new StringBuilder();
        sb.append("v{").append(AutoTestConfig.configVersion).append("}");
        sb.append("cits{").append(DateFormatter.formatTimestamp(this.configInitTs)).append("}");
        sb.append("qe{").append(this.queuedExecution ? "1" : "0").append("}");
        sb.append("wl{").append(this.acquireWakelock ? "1" : "0").append("}");
        sb.append("log{").append(this.loggingEnabled ? "1" : "0").append("}");
        sb.append("id{").append(this.configId).append("}");
        sb.append("sts{").append(DateFormatter.formatTimestamp(this.startTimestamp)).append("}");
        sb.append("dur{").append(this.duration).append("}");
        sb.append("as{").append(this.autoStart ? "1" : "0").append("}");
        if (this.hasBoundingArea()) {
            sb.append(this.boundingArea.describe());
        }
        if (this.tasks != null) {
            if (!this.tasks.isEmpty()) {
                for (int idx = 0; idx < this.tasks.size(); idx++) {
                    sb.append("t").append(idx).append("{");
                    this.tasks.get(idx).appendTo(sb);
                    sb.append("}");

                }
            }
        }
        return sb.toString();
    }

    /**
     * @return long the end time
     */
    long getEndTime() {
        // Duration is in minutes and is converted to milliseconds. Example: start 1,000,000 and
        // duration 5 give 1,300,000.
        return this.startTimestamp + (this.duration * 60 * 1000);
    }

    /**
     * Determines the execution timespan of this object
     * @return the total test execution duration including allowed timeouts
     */
    long getTotalDuration() {
        long ret = 0;
        if (this.tasks != null && !this.tasks.isEmpty()) {
            long len;
            for (AutoTask task : this.tasks) {
                // Each task spans its execPeriod plus the larger of its duration and its timeout
                // in milliseconds. Example: tasks (period 0, duration 30000, timeout 10 s) and
                // (10000, 2000, 5 s) span 30000 and 15000; queued, the total is 45000, otherwise
                // it is 30000.
                len = Math.max(task.getDuration(), (task.timeoutSec * 1000L));
                if (this.queuedExecution) {
                    ret += task.execPeriod + len;
                } else {
                    ret = Math.max(ret, (task.execPeriod + len));
                }

            }
        }

        return ret;
    }

    /**
     * Adds a template of a single test
     * @param task AutoTask based on JSON Config
     */
    public void addTask(AutoTask task) {
        // Recreates the list if it was set to null, since tasks is a public field.
        if (this.tasks == null) {
            this.tasks = new ArrayList<>();
        }
        this.tasks.add(task);
    }

    /**
     * Reads a single Autotest job configuration
     * @param configString Base64 encoded JSON string
     * @return whether the configuration has been read
     */
    private boolean parseEncoded(String configString) {
        boolean ret = false;
        try {
            // Bad Base64 or JSON throws, is logged below and returns false; fields already set by
            // parseJson before a failure keep their new values.
            String jsonString = new String(Base64.decode(configString, Base64.NO_WRAP));
            JSONObject jsonobj = new JSONObject(jsonString);
            parseJson(jsonobj);
            ret = true;

        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return ret;
    }

    /**
     * Parses the JSON object into class member fields
     * @param o JSONObject
     */
    private void parseJson(JSONObject o) throws JSONException {
        // A missing id reads as 0, while a missing start or duration reads as -1.
        this.configId = o.optLong("core.auto.cfg.id");
        this.startTimestamp = o.optLong("core.auto.cfg.start", -1L);
        this.duration = o.optLong("core.auto.cfg.dur", -1L);
        this.autoStart = o.optInt("core.auto.cfg.autostart", 0) > 0;
        // Values of 0 or less keep the creation time set by the constructor.
        if (o.optLong("core.auto.cfg.intitts", -1L) > 0L)
            this.configInitTs = o.optLong("core.auto.cfg.intitts", -1L);

        // Writes into the existing box from the constructor; each missing bound becomes -1.0.
        GeoBoxes.GeoBox geoBox = this.boundingArea;
        geoBox.setCenterLat(o.optDouble("core.auto.cfg.bound.latcenter", -1.0d));
        geoBox.setCenterLon(o.optDouble("core.auto.cfg.bound.loncenter", -1.0d));
        geoBox.setRadiusLat(o.optDouble("core.auto.cfg.bound.latradius", -1.0d));
        geoBox.setRadiusLon(o.optDouble("core.auto.cfg.bound.lonradius", -1.0d));
        // These flags are on only for the value 1, while autoStart above accepts any value over 0.
        this.queuedExecution = o.optInt("core.auto.cfg.seq.queued", 0) == 1;
        this.acquireWakelock = o.optInt("core.auto.cfg.seq.wl", 0) == 1;
        this.loggingEnabled = o.optInt("core.auto.cfg.log", 0) == 1;

        // Shared settings handed to every task; each is null when its key is absent.
        JSONObject global = o.optJSONObject("core.auto.cfg.global.st");
        JSONObject globalCall = o.optJSONObject("core.auto.cfg.global.call");
        JSONObject globalData = o.optJSONObject("core.auto.cfg.global.data");

        o.optJSONObject("core.auto.cfg.global.st");
        // Parsed tasks are appended to the current list, so tasks already held stay in front.
        if (o.has("core.auto.cfg.seq.tasks")) {
            // A value that is not an array of objects throws JSONException out of this method.
            JSONArray tasksAr = o.getJSONArray("core.auto.cfg.seq.tasks");
            int len = tasksAr.length(), idx;
            JSONObject next;
            for (idx = 0; idx < len; idx++) {
                next = tasksAr.getJSONObject(idx);
                AutoTask t = new AutoTask(next, global, globalCall, globalData);
                this.addTask(t);
            }
        }
    }

    /**
     * Starts from the defaults of the no-argument constructor; a parse error is logged and leaves
     * the fields set up to that point.
     */
    public AutoTestConfig(JSONObject o) {
        this();
        try {
            parseJson(o);
        } catch (JSONException e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Parses the JSON first, then each setter overrides one field; build returns that same
     * instance.
     */
    public static class ConfigBuilder {
        AutoTestConfig config;

        public ConfigBuilder(JSONObject o) {
            this.config = new AutoTestConfig(o);
        }

        public ConfigBuilder setId(long id) {
            this.config.configId = id;
            return this;
        }

        public ConfigBuilder setStartTimestamp(long start) {
            this.config.startTimestamp = start;
            return this;
        }

        public ConfigBuilder setDuration(long duration) {
            this.config.duration = duration;
            return this;
        }

        public ConfigBuilder setLonRadius(double rad) {
            // Bound setters skip the change when boundingArea is null.
            if (this.config.boundingArea != null) {
                this.config.boundingArea.radiusLon = rad;
            }
            return this;
        }

        public ConfigBuilder setAutoStart(boolean autoStart) {
            this.config.autoStart = autoStart;
            return this;
        }

        public ConfigBuilder setLonCenter(double lonCenter) {
            if (this.config.boundingArea != null) {
                this.config.boundingArea.centerLon = lonCenter;
            }

            return this;
        }

        public ConfigBuilder setLatRadius(double rad) {
            if (this.config.boundingArea != null) {
                this.config.boundingArea.radiusLat = rad;
            }

            return this;
        }

        public ConfigBuilder setLatCenter(double latCenter) {
            if (this.config.boundingArea != null) {
                this.config.boundingArea.centerLat = latCenter;
            }

            return this;
        }

        public AutoTestConfig build() {
            return this.config;
        }

    }

    @Override
    public String toString() {
        return "AutoTestConfig{" +
                "queuedTaskExecution=" + queuedExecution +
                ", acquireFullWakelockForSequence=" + acquireWakelock +
                ", tasks=" + tasks +
                ", loggingEnabled=" + loggingEnabled +
                ", configId='" + configId + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", duration=" + duration +
                ", autoStartTasks=" + autoStart +
                ", boundingArea=" + boundingArea +
                ", configVersion=" + configVersion +
                ", configId=" + configId +
                ", configInitTs=" + configInitTs +
                '}';
    }
}
