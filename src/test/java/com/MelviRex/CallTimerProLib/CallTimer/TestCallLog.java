package com.MelviRex.CallTimerProLib.CallTimer;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import obvovio.calltimer.TestProvider;

import org.robolectric.Robolectric;

/**
 * The system call log for the tests: an in-memory table that answers the app's queries with their
 * own selection and order. Like the phone's, it refuses an app without READ_CALL_LOG.
 */
public class TestCallLog extends TestProvider {
    private static SQLiteDatabase db;

    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calls (_id integer primary key, number text, date integer, duration integer, type integer)");
        Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
    }

    /** A finished call as the phone logs it: number, start, answered seconds, CallLog type. */
    public static void add(String number, long date, long durationSeconds, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        values.put(CallLog.Calls.TYPE, type);
        db.insert("calls", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: reading the call log requires READ_CALL_LOG");
        return db.query("calls", projection, selection, args, null, null, order);
    }
}
