package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.network.DatabaseProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stored measurement results, one table per measurement type, kept until they are uploaded.
 */
public class MeasurementDatabase extends SQLiteOpenHelper implements DatabaseProvider {
    /**
     * The schema version, the SDK's DB_VRS_CODE.
     */
    public static final int VERSION = 3048000;
    public static MeasurementDatabase instance;
    public static SQLiteDatabase db;

    /**
     * Highest row id per table that the last payload read.
     */
    public final Map<String, Long> readIds = new HashMap<>();

    public MeasurementDatabase(Context context) {
        super(context, "measurements.db", null, VERSION);
    }

    public static synchronized MeasurementDatabase getInstance() {
        if (instance == null) {
            instance = new MeasurementDatabase(AppContextHolder.context);
            db = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are made as their first results arrive
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Stores one result row of a run in its type's table, adding the table and columns it lacks.
     */
    public synchronized long store(MeasurementContext context, MeasurementType type, ContentValues values) {
        String table = type.name().toLowerCase(Locale.US);
        values.put("TIMESTAMP", context.timestamp);
        values.put("TRIGGER", context.trigger);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
        return db.insert(table, null, values);
    }

    /**
     * Every stored row, as a JSON array per table, remembering what was read.
     */
    public synchronized JSONObject readAll() throws JSONException {
        JSONObject tables = new JSONObject();
        readIds.clear();
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        while (names.moveToNext()) {
            String table = names.getString(0);
            JSONArray rows = new JSONArray();
            Cursor cursor = db.query(table, null, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                readIds.put(table, row.getLong("_id"));
                rows.put(row);
            }
            cursor.close();
            if (rows.length() > 0) {
                tables.put(table, rows);
            }
        }
        names.close();
        return tables;
    }

    /**
     * Deletes the rows the last {@link #readAll()} read.
     */
    public synchronized void deleteRead() {
        for (Map.Entry<String, Long> entry : readIds.entrySet()) {
            db.delete(entry.getKey(), "_id <= ?", new String[]{String.valueOf(entry.getValue())});
        }
        readIds.clear();
    }
}
