package com.raltatia.datacollection.measurements.events;

import com.raltatia.datacollection.measurements.EventParams;

/**
 * The event log of one speed-test step: each event with its time since the step began, e.g.
 * "START@0;THREAD_STARTED@3{THREAD_NAME=DOWNLOAD-THREAD-0}".
 */
public class ResultStore {
    public final StringBuilder events = new StringBuilder();

    public synchronized void reset() {
        events.setLength(0);
    }

    public synchronized void logEvent(String type, EventParams.EventParam[] params, long time) {
        if (events.length() > 0) {
            events.append(';');
        }
        events.append(type).append('@').append(time);
        if (params != null) {
            events.append('{');
            for (int i = 0; i < params.length; i++) {
                events.append(i > 0 ? "," : "").append(params[i].key).append('=').append(params[i].value);
            }
            events.append('}');
        }
    }

    public void logException(Exception e, long time) {
        logEvent("EXCEPTION", new EventParams.EventParam[]{new EventParams.EventParam("MESSAGE", e)}, time);
    }

    public synchronized String getEvents() {
        return events.toString();
    }
}
