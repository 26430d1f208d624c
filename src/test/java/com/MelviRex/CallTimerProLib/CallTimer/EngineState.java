package com.MelviRex.CallTimerProLib.CallTimer;

import android.database.sqlite.SQLiteOpenHelper;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;

import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs in a new application: the per-process singletons of the database and the call
 * log are dropped so they open over it.
 */
public final class EngineState {
    private EngineState() {
    }

    public static void reset() {
        SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(CallLogDatabase.class, "helper");
        if (helper != null) helper.close();
        ReflectionHelpers.setStaticField(CallLogDatabase.class, "helper", null);
        ReflectionHelpers.setStaticField(CallLogObserver.class, "instance", null);
    }
}
