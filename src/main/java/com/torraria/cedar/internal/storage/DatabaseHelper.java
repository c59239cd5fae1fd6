/*
 * SQLite helper for the SDK database, one per process. getInstance lazily creates it under a class
 * lock, and on first open the schema is created with the skip-storage table.
 */
package com.torraria.cedar.internal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torraria.cedar.internal.storage.skip.DbSkipStorage;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "torrariaSdk.db";
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The context from the first call is held for the life of the process; later calls
            // ignore their argument.
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables here
        db.execSQL(DbSkipStorage.CREATE_TABLE_SQL);
    }

    /**
     * Runs when DB_VERSION is above the stored version; with an empty body, existing tables are
     * left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
