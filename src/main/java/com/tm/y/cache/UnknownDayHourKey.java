/*
 * Day-hour key with the package fixed to "unknown" and left out of the JSON. Because equals
 * compares exact classes, it never equals a PackageDayHourKey with the same fields.
 */
package com.tm.y.cache;

import json.JsonObject;

public class UnknownDayHourKey extends PackageDayHourKey
{
    //Constructors
    public UnknownDayHourKey(long timestamp)
    {
        super("unknown", timestamp);
    }

    @Override public void writeJson(JsonObject jsonObject)
    {
        jsonObject.putLong("doy", this.day);
        jsonObject.putLong("hod", this.hour);
    }
}
