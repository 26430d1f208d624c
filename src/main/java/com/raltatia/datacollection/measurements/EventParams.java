package com.raltatia.datacollection.measurements;

/**
 * Named values logged with an event.
 */
public class EventParams {
    public static class EventParam {
        public final String key;
        public final Object value;

        public EventParam(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
