package obvovio.calltimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's SMS store (content://sms) for the tests: the selection is bracketed as the
 * platform's provider does, and each insert is told to the observers.
 */
public class TestSmsStore extends TestProvider {
    private SQLiteDatabase sms;

    public static void install() {
        Robolectric.setupContentProvider(TestSmsStore.class, "sms");
    }

    @Override
    public boolean onCreate() {
        sms = SQLiteDatabase.create(null);
        sms.execSQL("create table sms (_id integer primary key, date integer, address text, type integer, body text,"
                + " error_code integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        return sms.query("sms", columns, selection == null ? null : "(" + selection + ")", args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = Uri.withAppendedPath(uri, String.valueOf(sms.insert("sms", null, values)));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }
}
