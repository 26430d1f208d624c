package app.calllog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import app.core.CoreMediator;
import app.prefs.AppPrefs;

import com.tm.netperform.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import phone.number.classifier.ClassifyTask;

/**
 * Reads the platform's call log (READ_CALL_LOG) from the last seen entry on, keyed by the call's
 * time, and has the numbers classified in the background (ClassifyTask), which reports back here;
 * a load waits for the classification.
 * The last seen entry is included, so more than one entry means calls since then.
 */
public class CallLogTracker {

    private static final String TAG = "RO.CallLogTracker";

    /** A call-log entry may be stamped this much before the call state said the call began. */
    private static final long START_TOLERANCE_MS = 10000L;

    private TreeMap<Long, CallLogEntry> entries = new TreeMap<>();

    /**
     * Loads the entries from the last seen one on; with markSeen the newest entry becomes the last
     * seen one.
     */
    public void loadCallLog(boolean markSeen) {
        TreeMap<Long, CallLogEntry> loaded = new TreeMap<>();
        Context context = CoreMediator.getContext();
        if (context == null || context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            entries = loaded;
            return;
        }
        long since = AppPrefs.getLastCallLogAppend();
        String[] columns = {CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER};
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns,
                CallLog.Calls.DATE + " >= ?", new String[] {String.valueOf(since)}, CallLog.Calls.DATE)) {
            while (cursor != null && cursor.moveToNext()) {
                long date = cursor.getLong(0);
                loaded.put(date, new CallLogEntry(date, cursor.getInt(1), cursor.getInt(2), cursor.getString(3)));
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        entries = loaded;
        if (markSeen && !loaded.isEmpty()) {
            AppPrefs.setLastCallLogAppend(loaded.lastKey());
        }
        if (!loaded.isEmpty()) {
            try {
                // waits for the classification, so a ticket that takes the entries carries it
                new ClassifyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HashMap<>(loaded)).get();
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }
        if (since < 0) {
            // nothing seen yet: an empty stand-in takes the seen entry's first place, so the oldest
            // call counts as a new one
            loaded.put(since, null);
        }
    }

    public TreeMap<Long, CallLogEntry> getEntries() {
        return entries;
    }

    /** The latest entry stamped between the call's start (less the tolerance) and its end, else null. */
    public CallLogEntry findEntryForCall(long start, long end) {
        Map.Entry<Long, CallLogEntry> entry = entries.floorEntry(end);
        if (entry != null && entry.getKey() >= start - START_TOLERANCE_MS) {
            return entry.getValue();
        }
        return null;
    }

    /** ClassifyTask's result: the classified entries take the place of those still loaded. */
    public void report(HashMap<Long, CallLogEntry> classified) {
        Logger.log(TAG, "classified " + classified.size() + " call log entries");
        TreeMap<Long, CallLogEntry> current = entries;
        for (Map.Entry<Long, CallLogEntry> entry : classified.entrySet()) {
            if (current.containsKey(entry.getKey())) {
                current.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void logEntries(String tag) {
        StringBuilder b = new StringBuilder();
        appendTo(b, null);
        Logger.log(tag, b.toString());
    }

    /** Writes the entries stamped after since (all of them for null). */
    public void appendTo(StringBuilder builder, Long since) {
        for (CallLogEntry entry : entries.values()) {
            if (entry != null && (since == null || entry.getTimestamp() > since)) {
                entry.appendTo(builder);
            }
        }
    }
}
