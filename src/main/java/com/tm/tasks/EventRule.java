package com.tm.tasks;

import org.json.JSONObject;

/**
 * The rule of an event task: which event it answers (id = the event type's ordinal as text), how
 * often an event must occur, the hour window and delay of delivery, and the call limits of a
 * redial event (seconds).
 */
public class EventRule {
    public String id;
    public int retryDelay;
    public int maxEvents;
    public int roLimit;
    public int startHour;
    public int endHour;
    public int delayMinutes;
    public int minCallDuration;
    public int maxCallDuration;
    public int maxCallTimespan;

    EventRule(JSONObject json) {
        id = json.optString("id");
        retryDelay = json.optInt("retryDelay", 0);
        maxEvents = json.optInt("maxEvents", 0);
        roLimit = json.optInt("roLimit", 0);
        startHour = json.optInt("startHour", 0);
        endHour = json.optInt("endHour", 24);
        delayMinutes = json.optInt("delayMinutes", 0);
        minCallDuration = json.optInt("minCallDuration", 0);
        maxCallDuration = json.optInt("maxCallDuration", Integer.MAX_VALUE);
        maxCallTimespan = json.optInt("maxCallTimespan", Integer.MAX_VALUE);
    }
}
