package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import obvovio.calltimer.TestProvider;

import org.robolectric.Robolectric;

/**
 * The contacts provider for the tests: phone rows in an SQLite table that answers the phone
 * queries with their own selection and order, and phone lookups by number; no contact has a photo.
 */
public class TestPhoneBook extends TestProvider {
    private static SQLiteDatabase db;

    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table data (_id integer primary key, contact_id integer, display_name text, data1 text, data2 integer,"
                + " photo_uri text)");
        Robolectric.setupContentProvider(TestPhoneBook.class, ContactsContract.AUTHORITY);
    }

    public static void add(long id, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("contact_id", id);
        values.put("display_name", name);
        values.put("data1", number);
        values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPath().startsWith("/phone_lookup/")) {
            return db.query("data", projection, "data1=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        if (uri.getPath().startsWith("/data/phones")) {
            return db.query("data", projection, selection, args, null, null, order);
        }
        return null;
    }
}
