package com.tm.tasks;

import org.json.JSONObject;

/**
 * The notification of an event task. Only the kind "notif" becomes a NetPerformEvent.
 */
public class NotificationConfig {
    public String kind;
    public String tickerText;
    public String title;
    public String summary;
    public String content;
    public boolean toneEnabled;
    public ActionDescription actionDescription;

    NotificationConfig(JSONObject json) {
        kind = json.optString("kind");
        tickerText = json.optString("tickerText");
        title = json.optString("title");
        summary = json.optString("summary");
        content = json.optString("content");
        toneEnabled = json.optBoolean("tone", false);
        if (json.has("action")) {
            actionDescription = new ActionDescription(json.optString("action"));
        }
    }
}
