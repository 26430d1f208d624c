package obvovio.calltimer;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contacts provider for the tests: every query answers one row holding the values of ROW in
 * the asked columns (all of ROW's when none are asked).
 */
public class TestContacts extends TestProvider {
    public static final Map<String, Object> ROW = new LinkedHashMap<>();

    public static void install() {
        ROW.clear();
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection : ROW.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = ROW.get(columns[i]);
        }
        cursor.addRow(values);
        return cursor;
    }
}
