/*
 * Keeps named values in insertion order for subclasses, which cast results back to the types they
 * stored.
 */
package com.tm.y.log;

import java.util.LinkedHashMap;
import java.util.Map;

class AttributeMap
{
    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    protected void put(final String key, final Object value)
    {
        this.values.put(key, value);
    }

    protected Object get(final String key)
    {
        Object result = null;

        // A null key returns null without touching the map.
        if (key != null)
        {
            result = values.get(key);
        }

        return result;
    }
}
