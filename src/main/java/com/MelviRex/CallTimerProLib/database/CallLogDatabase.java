package com.MelviRex.CallTimerProLib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The app's one database: per-number call rules (l), the matched call and SMS logs (calls_v2,
 * sms_v3), plan rules with their groups, alerts and time intervals, ported and excluded numbers,
 * data offsets (o) and widget rows (c). One file per process; each open() is a handle over it.
 */
public class CallLogDatabase {

    private static final String[] SCHEMA = {
            "create table l (_id integer primary key autoincrement, l_a text, l_b integer, l_c text,"
                    + " l_d integer, l_e integer, l_f integer, l_g integer, l_h integer, l_i integer,"
                    + " l_j integer, l_k integer, l_l integer, l_m integer)",
            "create table calls_v2 (date integer primary key, date_week integer, date_end integer,"
                    + " number text, direction integer, duration_answer integer, duration_dial integer,"
                    + " is_roaming integer default 0)",
            "create table sms_v3 (date integer primary key, number text, type integer, amount integer,"
                    + " is_roaming integer default 0)",
            "create table rule (rule_id integer primary key autoincrement, rule_nombre text,"
                    + " rule_categoria integer, rule_prioridad integer, rule_direccion integer,"
                    + " rule_limite integer, rule_ilimitado integer, rule_mostrar_consumo integer,"
                    + " rule_widget_nombre text, rule_owner integer, rule_roaming integer,"
                    + " rule_last_alert integer, rule_extra_limit integer)",
            "create table t (t_a integer primary key autoincrement, t_b integer, t_c integer, t_d text)",
            "create table grupo_valor (_id integer primary key autoincrement, gval_grupo_id integer,"
                    + " gval_valor text, gval_data_1 text)",
            "create table alerta (_id integer primary key autoincrement, alt_rule_id integer, alt_valor integer)",
            "create table time_intervals (_id integer primary key autoincrement, group_name text,"
                    + " start integer, end integer, unique (group_name, start, end))",
            "create table d (_id integer primary key autoincrement, b text, c text, d text)",
            "create table o (_id integer primary key autoincrement, o_c integer, o_d integer)",
            "create table c (_id integer primary key autoincrement, a integer, b integer, c integer, d integer)",
            "create table e (_id integer primary key autoincrement, phone_number text, exclude integer, e_d text)",
            "create table exclude_numbers (_id integer primary key autoincrement, number text, type integer)",
            "create table data (_id integer primary key autoincrement, date integer, network integer, bytes integer)",
    };

    private static Helper helper;

    public final SQLiteDatabase sqlite;
    private boolean open = true;

    private CallLogDatabase(SQLiteDatabase sqlite) {
        this.sqlite = sqlite;
    }

    public static CallLogDatabase open(Context context) throws DatabaseException {
        synchronized (CallLogDatabase.class) {
            if (helper == null) {
                helper = new Helper(context.getApplicationContext());
            }
        }
        try {
            return new CallLogDatabase(helper.getWritableDatabase());
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    public static CallLogDatabase getInstance(Context context) throws DatabaseException {
        return open(context);
    }

    /** SQLite's query without "having": table, columns, selection, args, group by, order by, limit. */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String orderBy, String limit) {
        return sqlite.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
    }

    /** The values of the plan groups (table t joined with grupo_valor) that the selection picks. */
    public Cursor queryGroupValues(String selection, String[] selectionArgs) {
        return sqlite.rawQuery("select * from t join grupo_valor on grupo_valor.gval_grupo_id = t.t_a where " + selection, selectionArgs);
    }

    public Cursor queryRules(String selection, String[] selectionArgs) {
        return query("rule", null, selection, selectionArgs, null, "rule_prioridad", null);
    }

    public long insert(String table, ContentValues values) {
        return sqlite.insert(table, null, values);
    }

    /** All rows in one transaction, with the SQLiteDatabase conflict algorithm given. */
    public void insertAll(String table, List<ContentValues> values, int conflictAlgorithm) {
        sqlite.beginTransaction();
        try {
            for (ContentValues value : values) {
                sqlite.insertWithOnConflict(table, null, value, conflictAlgorithm);
            }
            sqlite.setTransactionSuccessful();
        } finally {
            sqlite.endTransaction();
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return sqlite.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return sqlite.delete(table, whereClause, whereArgs);
    }

    /** Deletes the data log's rows from "from" to "to", both included. */
    public int deleteBetween(long from, long to) {
        return delete("data", "date>=? and date<=?", new String[]{String.valueOf(from), String.valueOf(to)});
    }

    /** Ends this handle; the file stays open for the other handles of the process. */
    public void close() {
        open = false;
    }

    public void release() {
        close();
    }

    public boolean isOpen() {
        return open && sqlite.isOpen();
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "calltimer.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
