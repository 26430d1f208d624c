package com.raltatia.datacollection.network;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class ContentValuesHelper {

    /**
     * Puts a value of any of the column types; null is stored as null, other types as their text.
     */
    public static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, value.toString());
        }
    }

    public static String getColumnDefinitions(FieldDefinition[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i].getName()).append(' ').append(sqlType(fields[i].getType()));
            if (i < fields.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * From version 0 the table is created with the columns up to toVersion; otherwise each column
     * added after fromVersion, up to toVersion, is added to the table.
     */
    public static List<String> getUpgradeStatements(int fromVersion, int toVersion, String table, FieldDefinition[] fields) {
        List<String> statements = new ArrayList<>();
        List<FieldDefinition> added = new ArrayList<>();
        for (FieldDefinition field : fields) {
            if (field.getMinVersion() <= toVersion && (fromVersion == 0 || field.getMinVersion() > fromVersion)) {
                added.add(field);
            }
        }
        if (fromVersion == 0) {
            statements.add("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + getColumnDefinitions(added.toArray(new FieldDefinition[0])) + ")");
        } else {
            for (FieldDefinition field : added) {
                statements.add("ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + sqlType(field.getType()));
            }
        }
        return statements;
    }

    public static String sqlType(Class type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
