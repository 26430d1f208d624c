package obvovio.calltimer.Numbering;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

/**
 * The number-plan database: one table per plan file (R.raw.pnn1..4, named as the file) with the
 * columns h_a, h_b, h_c that the numberings select on, and h_d (company) and h_e (place). The plan
 * data is read with the key from the native library "a" (Blablabla); that library and the data
 * are hidden and not part of this build, so opening fails with DbNotOpenedException.
 */
public class NumberDatabase {
    private final Context context;
    private final SQLiteDatabase db;

    private NumberDatabase(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    public static NumberDatabase getInstance(Context context) throws DbNotOpenedException {
        try {
            Blablabla.getEncryptor(context);
            return new NumberDatabase(context, SQLiteDatabase.openDatabase(
                    context.getDatabasePath("pnn.db").getPath(), null, SQLiteDatabase.OPEN_READONLY));
        } catch (Blablabla.BlablablaException | LinkageError | SQLiteException e) {
            throw new DbNotOpenedException(e);
        }
    }

    public boolean hasData(int rawRes) throws IOException {
        try {
            return DatabaseUtils.queryNumEntries(db, context.getResources().getResourceEntryName(rawRes)) > 0;
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    /**
     * {company, place} of the first row that the numbering's selection matches; null entries when
     * none does.
     */
    public String[] lookup(NumberingFactory.BaseNumbering numbering, String number) {
        Cursor c = db.query(context.getResources().getResourceEntryName(numbering.getRawResId()),
                new String[]{"h_d", "h_e"}, numbering.getSelection(), numbering.splitNumber(number),
                null, null, numbering.getOrderBy(), "1");
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : new String[2];
        } finally {
            c.close();
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
    }

    public void close() {
        db.close();
    }
}
