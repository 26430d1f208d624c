package app.calltracker.ril;

import app.core.CoreMediator;
import app.prefs.AppPrefs;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Reading the radio interface layer's log. The radio log buffer is readable only with root
 * rights, so output from this command means root is available.
 */
public class RilLogTrace {

    static final String[] logcatCommand = {"su", "-c", "logcat -b radio -d -t 1"};

    /** The whole radio log buffer, each line stamped with its epoch time in seconds. */
    private static final String[] dumpCommand = {"su", "-c", "logcat -b radio -d -v epoch"};

    private static final String TAG = "RO.RilLogTrace";

    private final RootDetector rootDetector = new RootDetector(CoreMediator.getContext());

    /** Radio log lines of a call alerting (the far end rings), by time. */
    private final TreeMap<Long, String> alerts = new TreeMap<>();
    /** Radio log lines of a call becoming active (connected), by time. */
    private final TreeMap<Long, String> connects = new TreeMap<>();

    /** Checks again whether the radio log can be read. */
    public void refreshState() {
        rootDetector.check();
    }

    public RootDetector.RootState getState() {
        return rootDetector.getState();
    }

    /**
     * Reads the radio log lines written since the last read (root only) and keeps the call
     * alerting and active lines; the lines read, or null without root.
     */
    public String fetchLogData() {
        if (getState() != RootDetector.RootState.AVAILABLE) {
            return null;
        }
        long last = AppPrefs.getLastRilLogAppend(0L);
        long since = last;
        StringBuilder dump = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(dumpCommand);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+", 2);
                    long time;
                    try {
                        time = (long) (Double.parseDouble(fields[0]) * 1000);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (time <= since) {
                        continue;
                    }
                    last = Math.max(last, time);
                    dump.append(line).append('\n');
                    if (line.contains("ALERTING")) {
                        alerts.put(time, line);
                    } else if (line.contains("ACTIVE")) {
                        connects.put(time, line);
                    }
                }
            } finally {
                process.destroy();
            }
            AppPrefs.setLastRilLogAppend(last);
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        return dump.toString();
    }

    /** The alerting and active lines kept between the two times, null when there are none. */
    public CellIdKey getEntriesBetween(long start, long end) {
        TreeMap<Long, String> alerting = new TreeMap<>(alerts.subMap(start, true, end, true));
        TreeMap<Long, String> active = new TreeMap<>(connects.subMap(start, true, end, true));
        if (alerting.isEmpty() && active.isEmpty()) {
            return null;
        }
        return new CellIdKey(new ArrayList<>(alerting.keySet()), new ArrayList<>(active.keySet()),
                new HashMap<>(alerting), new HashMap<>(active));
    }

    /** Logs the lines kept and forgets them. */
    public void dumpEntries() {
        Logger.log(TAG, "alerting " + alerts.values() + " active " + connects.values());
        alerts.clear();
        connects.clear();
    }

    /** Marks the given time in the report, with whether the radio log can be read. */
    public void appendLog(StringBuilder builder, long time) {
        builder.append("RIL{ts{").append(DateFormatter.formatDate(time)).append("}ra{")
                .append(getState().getValue()).append("}}");
    }
}
