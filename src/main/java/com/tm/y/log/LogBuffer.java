/*
 * Collects log entries for a speed-test report and writes them as one "SpeedTestLog" JSON object
 * with version 1 and all entries added.
 */
package com.tm.y.log;

import java.util.ArrayList;
import java.util.List;

import json.JsonConvertible;
import json.JsonObject;

public class LogBuffer implements JsonConvertible
{
    List<LogEntry> events;

    public LogBuffer()
    {
        // Sets the starting capacity only; append enforces the actual limit.
        events = new ArrayList<>(715);
    }

    public boolean append(LogEntry entry)
    {
        boolean success = false;

        // Up to 1099 entries are accepted. The 1099th also adds one marker entry, making 1100, and
        // from then on every append returns false.
        if (events.size() < 1099)
        {
            events.add(entry);
            success = true;

            if (events.size() == 1099)
            {
                events.add(new LogEntry(-1, "SpeedTestLog", "Maximum log capacity reached [1100]"));
            }
        }
        return success;
    }

    @Override
    public void writeJson(JsonObject jsonObject)
    {
        JsonObject jsonLogAgent = new JsonObject();
        jsonLogAgent.putLong("v", 1);
        jsonLogAgent.addAll(events);
        jsonObject.putObject("SpeedTestLog", jsonLogAgent);
    }

    public boolean hasEvents()
    {
        return !events.isEmpty();
    }
}
