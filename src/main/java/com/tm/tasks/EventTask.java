package com.tm.tasks;

import app.net.info.Clock;
import app.prefs.PrefsEditor;

import org.json.JSONObject;

/**
 * A server event task: its type ("event_task"), rule and notification, valid until its expiry.
 * Its event counters are stored in the SDK's prefs under countPrefix.
 */
public class EventTask {
    public boolean enabled;
    public boolean active;
    public String taskType;
    public EventRule rule;
    public String countPrefix;
    public NotificationConfig notification;
    final long expiry;

    EventTask(JSONObject json) {
        taskType = json.optString("type");
        enabled = json.optBoolean("enabled", true);
        active = json.optBoolean("active", true);
        expiry = json.optLong("expiry", Long.MAX_VALUE);
        countPrefix = "task_" + json.optString("id");
        rule = new EventRule(json.optJSONObject("rule") != null ? json.optJSONObject("rule") : new JSONObject());
        JSONObject notif = json.optJSONObject("notification");
        notification = notif != null ? new NotificationConfig(notif) : null;
    }

    boolean isExpiredAt(long ts) {
        return ts > expiry;
    }

    public boolean isExpired() {
        return isExpiredAt(Clock.now());
    }

    /**
     * Starts the task's counting over: both stored event counters are dropped.
     */
    public void reset() {
        final PrefsEditor editor = new PrefsEditor();
        editor.removeKey(countPrefix + "_tmEventCount");
        editor.removeKey(countPrefix + "_roEventCount");
        editor.applyChanges();
    }
}
