/*
 * Persists the API log counter as an int in a private SharedPreferences file named by the app
 * settings. The preferences handle is fetched on first use and then cached statically, so
 * CoreMediator's context and settings must be ready before the first read or write.
 */
package com.tm.y.log;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.CoreMediator;

class LogPrefs
{

    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs()
    {
        if (prefs == null) {
            String name = CoreMediator.getAppSettings().getLogPrefsName();
            prefs = CoreMediator.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        return prefs;
    }

    void setLogCount(int logCount)
    {
        putInt("KEY_LOG_COUNT", logCount);
    }

    int getLogCount()
    {
        // A missing key reads as 0.
        return getInt("KEY_LOG_COUNT", 0);
    }

    private static int getInt( String key, int defaultValue )
    {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later getInt sees the new value.
     */
    private static void putInt( String key, int value )
    {
        // written to the log prefs file that getInt reads
        getPrefs().edit().putInt(key, value).apply();
    }
}
