/*
 * One log row of timestamp, message and extras, held in an attribute map and written as a JSON
 * object nested under "e".
 */
package com.tm.y.log;

import json.JsonConvertible;
import json.JsonObject;

public class LogEntry extends AttributeMap implements JsonConvertible
{
    public LogEntry(long timestamp, String message, String extras)
    {
        // The long is boxed to Long, which matches the cast in getTimestamp.
        put("timestamp", timestamp);
        put("message", message);
        put("extras", extras);
    }

    public Long getTimestamp()
    {
        return (Long) get("timestamp");
    }

    public String getMessage()
    {
        return (String) get("message");
    }

    public String getExtras()
    {
        return (String) get("extras");
    }

    @Override
    public void writeJson(JsonObject jsonObject)
    {
        JsonObject jsonLogRow = new JsonObject();
        // The capacity marker from LogBuffer carries -1 as its timestamp here.
        jsonLogRow.putTimestamp("timestamp", this.getTimestamp());
        jsonLogRow.put("message", this.getMessage());
        jsonLogRow.put("extras", this.getExtras());
        jsonObject.putObject("e", jsonLogRow);
    }
}
