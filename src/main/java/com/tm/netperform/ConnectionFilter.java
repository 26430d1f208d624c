package com.tm.netperform;

import app.radio.trace.UsageEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters network status connection info events.
 *
 */
public class ConnectionFilter {

    /**
     * Filters a <code>java.util.List</code> of {@link UsageEvent} by a list of {@link UsageEvent.EventType}.
     * @param events events to be filtered
     * @param filter applied filter
     * @return filtered list
     */
    public static List<UsageEvent> filterByType(final List<UsageEvent> events, final List<UsageEvent.EventType> filter) {
        final List<UsageEvent> filteredEvents = new ArrayList<>();
        if(events == null){
            return filteredEvents;
        }

        for(final UsageEvent e : events){
            if(filter.contains(e.getType())) {
                filteredEvents.add(e);
            }
        }

        return filteredEvents;
    }
}
