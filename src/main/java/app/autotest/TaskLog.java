package app.autotest;

import android.util.Base64;
import android.util.Log;

import app.core.CoreMediator;
import app.net.info.Clock;
import com.tm.netperform.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects task reports for one session. Each entry is pushed at once as a LOGAT tag and appended
 * as a row to a daily CSV file. appendTo only emits the config summary and restarts the numbering.
 */
public class TaskLog {

    AutoTestConfig config = null;

    /**
     * Stays true until the first entry after construction or after appendTo, so the version tag
     * always comes before the entries.
     */
    private boolean headerPending = true;

    /**
     * String describing the current configuration.
     */
    private String configSummary = "";

    /**
     * Logged task execution reports.
     */
    private List<CallReport> entries;

    /**
     * task log intended to collect the details for individual task executions and their results
     */
    TaskLog() {
        entries = new ArrayList<>();
    }

    /**
     * delete the stored log entries
     */
    private void clearEntries() {
        if (entries != null) {
            entries.clear();
        }
        headerPending = true;
    }

    /**
     * build header for csv log
     * 
     * @return header for activity log file
     */
    private String buildHeader() {
        StringBuilder builder = new StringBuilder();
        String separator = ";";
        builder.append("TaskType").append(separator).
                append("TaskID").append(separator).
                append("TaskInit TS").append(separator).
                append("TaskEnd TS").append(separator).
                append("TaskFinished").append(separator).
                append("TaskResult").append(separator).
                append("BlockingTaskType").append(separator).
                append("BlockingTaskID").append(separator).
                append("BatteryLevel [%]").append(separator).
                append("BatteryState").append(separator).
                append("BatteryPluggedState").append(separator).
                append("RadioOn").append(separator).
                append("AppUpTimeSinceLastProfileTransmission [s]").append(separator).
                append("AppRestartsSinceLastProfileTransmission [n]").append(separator).
                append("DeviceRestartsSinceLastProfileTransmission [n]").append(separator).
                append("AppUptime [s]").append(separator).
                append("MemoryTotalPrivateDirty [kB]").append(separator).
                append("MemoryTotalSharedDirty [kB]").append(separator).
                append("MemoryTotalPss [kB]");
        return builder.toString();
    }

    /**
     * Build the summary for the log header.
     * @return string summary
     */
    private String buildConfigString() {
        StringBuilder builder = new StringBuilder();
        if (configSummary.length() > 0) {
            builder.append("ATCFG{");
            builder.append(configSummary);
            builder.append("}");
        }
        return builder.toString();
    }

    /**
     * Add a task execution report with the next starting number to the log.
     * 
     * @param log
     *            task execution report
     */
    void addEntry(CallReport log) {
        if (entries == null || log == null) {
            return;
        }
        if (headerPending) {
            writeVersionHeader();
        }
        entries.add(log);
        if (CoreMediator.getInstance() != null) {
            // Numbering is zero-based within the current batch, so the first entry after a clear
            // is e0. The tag looks like e0{base64 of the pipe string}, and NO_WRAP keeps it on one
            // line.
            String logId = "e" + (entries.size() - 1);
            byte[] data = log.toPipeString().getBytes();
            CoreMediator.getInstance().setTag("LOGAT",
                    logId + "{" + Base64.encodeToString(data, Base64.NO_WRAP) + "}");
        }
        List<String[]> body = new ArrayList<>();
        body.add(new String[] { log.toSemicolonText() });
        // The file name changes once per calendar day. The header is passed with every row, and
        // the logger decides whether to write it.
        Logger.logRows("AutoTestDump_" + new SimpleDateFormat("yyyy_MM_dd").format(Clock.now()),
                buildHeader(), body);
    }

    /**
     * Write the format head.
     */
    private void writeVersionHeader() {
        if (CoreMediator.getInstance() != null) {
            CoreMediator.getInstance().setTag("LOGAT", "v{5}");
        }
        headerPending = false;
    }

    /**
     * append the summary of the current configuration and clear the log entries
     * 
     * @param appender
     *            any instance of {@link StringBuilder}
     */
    public void appendTo(StringBuilder appender) {
        String configStr = buildConfigString();
        if (configStr != null && configStr.length() > 0) {
            appender.append(configStr);
        }
        // Entries are cleared after the append, so the next entry starts again at e0 with a fresh
        // version tag.
        clearEntries();
    }

    /**
     * Store a summary of the currently running configuration for printing in a header row of an
     * activity log file.
     * 
     * @param summary configuration summary
     */
    void setConfigSummary(String summary) {
        configSummary = summary;
    }

    /**
     * Log a call framework event if the configuration permits.
     * 
     * @param event event description
     */
    void logEvent(CallEvent event) {
        if (config == null) {
            return;
        }
        // Event logging needs a config set through setConfig, with logging enabled.
        if (!config.loggingEnabled) {
            return;
        }
        Log.i("RO_APCLog", event.toString());
    }
}
