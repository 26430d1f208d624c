package com.tm.tasks;

import com.tm.schedule.ScheduledTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's event tasks held by the core. A task definition from the server is added as the
 * JSON object it decodes to; a newer definition with the same id replaces the older one.
 */
public class RuleStore {
    private final List<EventTask> tasks = new ArrayList<>();
    /** The measurement task of each network kind ("wifi_task", "mobile_task"). */
    private ScheduledTask wifiTask;
    private ScheduledTask mobileTask;

    public synchronized void addTask(JSONObject json) {
        String type = json.optString("type");
        if (type.equals("wifi_task") || type.equals("mobile_task")) {
            ScheduledTask scheduled = new ScheduledTask();
            scheduled.id = json.optLong("id");
            scheduled.hasInterval = json.has("interval");
            scheduled.interval = json.optLong("interval");
            scheduled.forceLocation = json.optBoolean("forceLocation", false);
            if (type.equals("wifi_task")) {
                wifiTask = scheduled;
            } else {
                mobileTask = scheduled;
            }
            return;
        }
        EventTask task = new EventTask(json);
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).countPrefix.equals(task.countPrefix)) {
                tasks.remove(i);
            }
        }
        tasks.add(task);
    }

    /**
     * The tasks still valid at ts; expired ones are dropped.
     */
    public synchronized List<EventTask> getTasks(long ts) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).isExpiredAt(ts)) {
                tasks.remove(i);
            }
        }
        return new ArrayList<>(tasks);
    }

    /** The measurement task for Wi-Fi at ts, or null. */
    public synchronized ScheduledTask getWifiTask(long ts) {
        return wifiTask;
    }

    /** The measurement task for mobile networks at ts, or null. */
    public synchronized ScheduledTask getMobileTask(long ts) {
        return mobileTask;
    }
}
