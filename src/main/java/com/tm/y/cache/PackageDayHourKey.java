/*
 * Keys events by package name plus the day of year and hour of day of a timestamp, so one
 * package's events in the same clock hour share a key. All fields are fixed at construction and
 * the hash is cached. writeJson emits the package name Base64-encoded alongside the day and hour.
 */
package com.tm.y.cache;

import android.util.Base64;

import app.core.CoreMediator;

import com.tm.netperform.DateFormatter;

import java.io.UnsupportedEncodingException;

import json.JsonObject;

public class PackageDayHourKey implements CellKey
{
    private final String packageName;
    /**
     * Package-visible so the subclass can write day and hour without the package field.
     */
    final int day;
    final int hour;
    private final int hash;

    //Constructors
    public PackageDayHourKey(String packageName, long timestamp)
    {
        // A null package becomes "unknown", so packageName is never null after construction.
        this.packageName = (packageName != null) ? packageName : "unknown";
        this.day = DateFormatter.dayOfYear(timestamp);
        this.hour = DateFormatter.hourOfDay(timestamp);
        this.hash = computeHash();
    }

    @Override
    public void writeJson(JsonObject jsonObject)
    {
        String b64packageName = null;

        try
        {
            // NO_WRAP keeps the encoded name on one line with no trailing newline.
            b64packageName = Base64.encodeToString(this.packageName.getBytes("UTF-8"), Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e)
        {
            CoreMediator.logException(e);
            // On an encoding failure the package is written as an empty string rather than null.
            b64packageName = "";
        }

        jsonObject.put("package", b64packageName);
        jsonObject.putLong("doy", this.day);
        jsonObject.putLong("hod", this.hour);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object == null || getClass() != object.getClass())
        {
            return false;
        }

        PackageDayHourKey that = (PackageDayHourKey) object;

        // The two int fields are compared before the string, and any mismatch ends the check
        // early.
        if (day != that.day)
        {
            return false;
        }

        if (hour != that.hour)
        {
            return false;
        }

        return (packageName != null) ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode()
    {
        return this.hash;
    }

    private int computeHash()
    {
        int result = (packageName != null ? packageName.hashCode() : 0);

        // Standard 31-multiplier combination: name hash h, day 45 and hour 13 give
        // (31*h+45)*31+13, wrapping on int overflow.
        result = 31 * result + day;
        result = 31 * result + hour;

        return result;
    }
}
