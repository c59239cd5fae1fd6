/*
 * Keeps playback meter rows in a local SQLite table named metering, through one helper that all
 * MeterStore instances share. The first MeterStore built creates the helper. Every method then
 * opens the writable database and works on it. Update, delete and single lookup find a row by the
 * pair of trackId and started time. Bulk reads and the existence check only consider rows whose
 * trackId is not null. Bulk and single reads rebuild MeterRecord objects from the same eleven
 * columns, looked up by name.
 */
package com.torraria.player.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Database wrapper.
 * </p>
 */
public class MeterStore {

    /**
     * Static, so one helper and its database connection serve every MeterStore in the process; it
     * stays null until the first constructor call.
     */
    public static MeterDbHelper dbHelper;

    /**
     * hasRecords only needs to know whether a matching row exists, so a one-column projection is
     * enough.
     */
    private static final String [] trackIdColumns = new String[]{"trackId"};

    /**
     * Columns read back into a MeterRecord; their order here does not matter because each reader
     * finds every column by name with getColumnIndex.
     */
    private static final String [] recordColumns = new String[]{
        "trackId",
        "userId",
        "accountType",
        "clientType",
        "type",
        "id",
        "format",
        "bitrate",
        "offline",
        "started",
        "duration"
    };
    
    // Track the meter data.
    private static class MeterDbHelper extends SQLiteOpenHelper {

        MeterDbHelper(Context c, String s, SQLiteDatabase.CursorFactory cf, int v) {
            super(c, s, null, v);
        }

        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs this only when the database file does not exist yet. offline
            // is TEXT because PlaybackMeter stores it as the string "true" or "false". trackUrl
            // and isInitialInsert are columns that recordColumns does not read back.
            String meteringTable = "CREATE TABLE metering("
                                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                + "trackUrl TEXT, "
                                                + "userId TEXT, "
                                                + "accountType TEXT, "
                                                + "clientType TEXT, "
                                                + "type TEXT, "
                                                + "id TEXT, "
                                                + "format TEXT, "
                                                + "trackId TEXT, "
                                                + "bitrate INTEGER, "
                                                + "offline TEXT, "
                                                + "duration INTEGER, "
                                                + "started INTEGER, "
                                                + "isInitialInsert INTEGER "
                                                + ");";

            db.execSQL(meteringTable);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    /** Creates {@code MeterStore}. */
    public MeterStore(Context c) {
        // Only the first call creates the helper; later calls keep the existing one, so the
        // Context passed to them is not used here.
        if (dbHelper == null) {
            dbHelper = new MeterDbHelper(c, "napstermetering.db", null, 1);
        }
    }

    public void insert(ContentValues values) {
        // The first call to getWritableDatabase creates the database file and runs onCreate; the
        // ContentValues keys must match the column names declared there.
        SQLiteDatabase sd = dbHelper.getWritableDatabase();
        sd.insert("metering", null, values);
    }

    public void update(ContentValues values, String tId, long sT) {
        // A row is identified by its track id together with its playback start time, so two plays
        // of one track stay separate: trackId "t1" started 5000 and "t1" started 9000 are
        // different rows. Both values are bound as strings.
        String where = "trackId=? AND started=?";
        SQLiteDatabase sd = dbHelper.getWritableDatabase();
        sd.update("metering", values, where, new String[]{String.valueOf(tId), String.valueOf(sT)});
    }

    public void delete(String tId, long sT) {
        // Uses the same key as update and removes every row that matches both values.
        String where = "trackId=? AND started=?";
        SQLiteDatabase sDb = dbHelper.getWritableDatabase();
        sDb.delete("metering", where, new String[]{String.valueOf(tId), String.valueOf(sT)});
    }

    public boolean hasRecords() {
        SQLiteDatabase sDb = dbHelper.getWritableDatabase();
        // Non-distinct query with no arguments, grouping or ordering; only its row count is used.
        Cursor cursor = sDb.query(false, "metering", trackIdColumns, "trackId NOT NULL", null, null, null, null, null);

        // A null cursor counts as no records. Both branches close the cursor before the method
        // returns.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    public List<MeterRecord> getAllRecords() {
        List<MeterRecord> l = new LinkedList<MeterRecord>();
        SQLiteDatabase sDb = dbHelper.getWritableDatabase();
        // Returns every row whose trackId is set, in the order the database hands them back.
        Cursor curr = sDb.query(false, "metering", recordColumns, "trackId NOT NULL", null, null, null, null, null);
        int userIdIndex = curr.getColumnIndex("userId");
        int accountTypeIndex = curr.getColumnIndex("accountType");
        int clientTypeIndex = curr.getColumnIndex("clientType");
        int typeIndex = curr.getColumnIndex("type");
        int idIndex = curr.getColumnIndex("id");
        int formatIndex = curr.getColumnIndex("format");
        int trackIdIndex = curr.getColumnIndex("trackId");
        int bitrateIndex = curr.getColumnIndex("bitrate");
        int offlineIndex = curr.getColumnIndex("offline");
        int startedIndex = curr.getColumnIndex("started");
        int durationIndex = curr.getColumnIndex("duration");

        // moveToFirst is false on an empty result, so the loop is skipped and an empty list, never
        // null, is returned.
        if (curr.moveToFirst()) {
           curr.moveToFirst();
           do {
               // offline comes back through Boolean.valueOf, which gives true only for the text
               // "true" in any case, so null or other text reads as false. The last constructor
               // argument is passed as null.
               l.add(new MeterRecord(
                                           curr.getString(userIdIndex),
                                           curr.getString(accountTypeIndex),
                                           curr.getString(clientTypeIndex),
                                           curr.getString(typeIndex),
                                           curr.getString(idIndex),
                                           curr.getString(formatIndex),
                                           curr.getString(trackIdIndex),
                                           curr.getInt(bitrateIndex),
                                           Boolean.valueOf(curr.getString(offlineIndex)),
                                           curr.getLong(startedIndex),
                                           curr.getInt(durationIndex),
                                           null));
           } while(curr.moveToNext());
        }
        curr.close();

        return l;
    }

    public MeterRecord getRecord(String tId, long sT) {
        MeterRecord record = null;
        SQLiteDatabase sDb = dbHelper.getWritableDatabase();
        String where = "trackId=? AND started=?";
        // distinct true with a limit of "1", so at most one row comes back even when several share
        // the key.
        Cursor curr = sDb.query(true, "metering", recordColumns, where,
                new String[]{String.valueOf(tId), String.valueOf(sT)}, null, null, null, "1");
        int userIdIndex = curr.getColumnIndex("userId");
        int accountTypeIndex = curr.getColumnIndex("accountType");
        int clientTypeIndex = curr.getColumnIndex("clientType");
        int typeIndex = curr.getColumnIndex("type");
        int idIndex = curr.getColumnIndex("id");
        int formatIndex = curr.getColumnIndex("format");
        int trackIdIndex = curr.getColumnIndex("trackId");
        int bitrateIndex = curr.getColumnIndex("bitrate");
        int offlineIndex = curr.getColumnIndex("offline");
        int startedIndex = curr.getColumnIndex("started");
        int durationIndex = curr.getColumnIndex("duration");

        // record stays null when no row matches, so callers have to check for null.
        if (curr.moveToFirst()) {
           curr.moveToFirst();
           record = new MeterRecord(
                                         curr.getString(userIdIndex),
                                         curr.getString(accountTypeIndex),
                                         curr.getString(clientTypeIndex),
                                         curr.getString(typeIndex),
                                         curr.getString(idIndex),
                                         curr.getString(formatIndex),
                                         curr.getString(trackIdIndex),
                                         curr.getInt(bitrateIndex),
                                         Boolean.valueOf(curr.getString(offlineIndex)),
                                         curr.getLong(startedIndex),
                                         curr.getInt(durationIndex),
                                         null);
        }

        curr.close();
        return record;
    }
}
