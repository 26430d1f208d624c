/*
 * Collects exceptions into counted entries, each keyed by the first stack frame whose class name
 * contains one of the tracked prefixes. recordError builds a location key from that frame and
 * updates or adds its stats under a static lock. appendErrors, under the same lock, renders every
 * entry through writeJson, appends the text to the caller's builder and clears the map, so each
 * entry is reported once.
 */
package app.core;

import android.util.Base64;

import json.JsonConvertible;
import json.JsonObject;
import app.net.info.Clock;
import com.tm.netperform.Logger;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class ErrorCollector implements JsonConvertible {
    private final static String[] prefixes = new String[]{"com.tm.", "com.ixvoza.netperform."};

	/**
	 * Maps a location key to a pair of the first message seen for it and its stats; the message
	 * stays fixed for later repeats.
	 */
	private final HashMap<String, Map.Entry<String,ErrorStats>> errors;
    private boolean obfuscated;
    private static final Object lock = new Object();

	private class ErrorStats implements JsonConvertible {
		int count = 0;
		/**
		 * Set at creation and again on each increment, so it holds the time of the latest
		 * occurrence; count is 1 after the first increment.
		 */
		long timestamp = Clock.now();

        public void increment() {
            count++;
            timestamp = Clock.now();
        }

        @Override
        public void writeJson(JsonObject object) {
            object.putLong("cnt", count);
            object.putTimestamp("dt", timestamp);
        }
    }

	ErrorCollector() {
        errors = new HashMap<String, Map.Entry<String,ErrorStats>>(10);
        // True unless the class's simple name is exactly "TMErrors"; when true, appendErrors adds
        // a suffix to the container key.
        obfuscated = !ErrorCollector.class.getSimpleName().equals("TMErrors");
	}

	public void recordError(final Exception e){
	    Logger.error("RO.TMErrors", e);
	    try {
	        StackTraceElement[] ste = e.getStackTrace();
	        if (ste == null) {
                return;
            }
            synchronized (lock) {
            int currentErrorCount = errors.size();
            for (StackTraceElement s : ste) {
                String cName = s.getClassName();
                if(cName!=null && isTrackedClass(cName)){
                    // A key such as File.java#pkg.Cls#run#java.lang.IllegalStateException#42
                    // groups repeats of the same exception type at the same frame and line.
                    String errorId = s.getFileName() + '#' + cName + '#' + s.getMethodName() +
                                '#' + e.getClass().getName() + '#' + s.getLineNumber();
                    String errorMsg = e.toString();
                    Map.Entry<String, ErrorStats> errorStatsEntry = errors.get(errorId);
                    ErrorStats stats;
                    if(errorStatsEntry!=null){
                        stats = errorStatsEntry.getValue();
                    }else{
                        stats = new ErrorStats();
                    }
                    //hard limit for the number of errors
                    if (errorStatsEntry==null && currentErrorCount>=10){
                        break;
                    }
                    stats.increment();
                    if(errorStatsEntry!=null){
                        errorStatsEntry.setValue(stats);
                    }else{
                        errorStatsEntry = new AbstractMap.SimpleEntry<String, ErrorStats>(errorMsg,stats);
                    }
                    synchronized (lock) {
                        errors.put(errorId, errorStatsEntry);
                    }
                    // Only the first tracked frame is counted, so one exception adds at most one
                    // to one entry.
                    break;
                }
            }
            }
        } catch (Exception ex) {
            Logger.error("TMErrors",ex,"Could not collect error: ");
        }
	}

    private boolean isTrackedClass(String className) {
        boolean tracked = false;
        for(String prefix : prefixes) {
            tracked = tracked || className.contains(prefix);
        }
        return tracked;
    }

	public void appendErrors(StringBuilder pWriter) {
        synchronized (lock) {
            if (errors.size() > 0) {
                JsonObject errorsObject = new JsonObject();
                this.writeJson(errorsObject);
                String name = "exception";
                if (obfuscated) {
                    name += "_obfuscated";
                };
                JsonObject errorContainer = new JsonObject();
                errorContainer.putObject(name, errorsObject);
                pWriter.append(errorContainer.toString());
                errors.clear();
            }
        }
	}

    @Override
    public void writeJson(JsonObject object) {
        object.putLong("v", 4);
        for(Map.Entry<String,Map.Entry<String,ErrorStats>> errorEntry: errors.entrySet()){
            JsonObject errorObject = new JsonObject();
            // NO_WRAP keeps the Base64 text on one line, since JsonWriter writes string values raw
            // apart from braces and control characters.
            errorObject.put("loc", Base64.encodeToString(errorEntry.getKey().getBytes(),Base64.NO_WRAP));
            Map.Entry<String, ErrorStats> temp = errorEntry.getValue();
            errorObject.put("msg",Base64.encodeToString(temp.getKey().getBytes(), Base64.NO_WRAP));
            temp.getValue().writeJson(errorObject);
            object.putObject("e", errorObject);
        }
    }
}
