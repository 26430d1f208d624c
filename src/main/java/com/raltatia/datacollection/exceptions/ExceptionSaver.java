package com.raltatia.datacollection.exceptions;

import com.raltatia.datacollection.network.LocalPrefs;

/**
 * Keeps the last error of the upload in the SDK's preferences.
 */
public class ExceptionSaver {
    public final LocalPrefs prefs;

    public ExceptionSaver(LocalPrefs prefs) {
        this.prefs = prefs;
    }

    public static ExceptionSaver create(LocalPrefs prefs) {
        return new ExceptionSaver(prefs);
    }

    public void save(Exception e) {
        prefs.getPreferences().edit().putString("last_exception", String.valueOf(e)).apply();
    }
}
