/*
 * Supplies an SQLite database to callers that need one.
 */
package com.raltatia.datacollection.network;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
    SQLiteDatabase getDatabase();
}
