/*
 * Holds one timed API call record in an attribute map under dotted "event.*" keys and writes it as
 * a JSON object nested under "e". The event type label is stored in the map but is not part of the
 * JSON output.
 */
package com.tm.y.log;

import json.JsonConvertible;
import json.JsonObject;

class ApiCallEvent extends AttributeMap implements JsonConvertible
{
    // constructors
    ApiCallEvent(final ApiCallEvent.EventType eventType, final long timestamp, String category, String message)
    {
        // eventType must be non-null, since its label is read here.
        put("event.type", eventType.label);
        put("event.timestamp", timestamp);
        put("event.category", category);
        put("event.message", message);
    }

    /**
     * Adds a duration on top of the four base attributes; with the shorter constructor getDuration
     * returns null.
     */
    ApiCallEvent(final ApiCallEvent.EventType eventType, final long timestamp, String category, String message, long duration)
    {
        this(eventType, timestamp, category, message);
        put("event.duration", duration);
    }

    // getters
    public String getCategory()
    {
        return (String) get("event.category");
    }

    public String getMessage()
    {
        return (String) get("event.message");
    }

    public Long getTimestamp()
    {
        // The constructor stores a primitive long, which autoboxes to Long, so this cast matches.
        return (Long) get("event.timestamp");
    }

    public Long getDuration()
    {
        return (Long) get("event.duration");
    }


    // api implementation
    @Override
    public void writeJson(JsonObject document)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.putTimestamp("event.timestamp", this.getTimestamp());
        jsonObject.put("event.category", this.getCategory());
        jsonObject.put("event.message", this.getMessage());
        jsonObject.putLong("event.duration", this.getDuration());
        document.putObject("e", jsonObject);
    }

    /**
     * Each constant's label is the string stored under "event.type".
     */
    enum EventType
    {
        UNSPECIFIED("unspecified"),
        API_CALL("api");

        private String label;

        EventType(String value)
        {
            this.label = value;
        }
    }
}
