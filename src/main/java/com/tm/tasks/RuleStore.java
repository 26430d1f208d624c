package com.tm.tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's event tasks held by the core. A task definition from the server is added as the
 * JSON object it decodes to; a newer definition with the same id replaces the older one.
 */
public class RuleStore {
    private final List<EventTask> tasks = new ArrayList<>();

    public synchronized void addTask(JSONObject json) {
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
}
