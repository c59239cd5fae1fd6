/*
 * Stores skip records in a SQLite table named SKIP, reached through the shared DatabaseHelper, and
 * finds or removes them by user and station. SkipDbAdapter turns skips into rows and rows back
 * into skips. SkipColumn supplies the column names and the cursor positions, so the column order
 * in CREATE_TABLE_SQL must match SkipColumn's index values. Each operation gets a writable
 * database, runs one statement and then closes.
 */
package com.torraria.cedar.internal.storage.skip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torraria.cedar.internal.storage.DatabaseHelper;
import com.torraria.cedar.station.internal.data.Skip;

import java.util.List;

public class DbSkipStorage implements SkipStorage {
    private DatabaseHelper databaseHelper;
    private SkipDbAdapter adapter = new SkipDbAdapter();

    public DbSkipStorage(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        adapter = new SkipDbAdapter();
    }

    @Override
    public void save(Skip skip) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // No id is put into the row, so SQLite assigns it through AUTOINCREMENT.
        db.insert(TABLE_NAME, null, adapter.toContentValues(skip));
        databaseHelper.close();
    }

    @Override
    public List<Skip> query(String userId, String stationId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        String[] args = new String[] {
            userId,
            stationId
        };

        // Builds "userId = ? AND stationId = ?", so the args array above must list userId first
        // and stationId second.
        String whereClause = buildWhereClause(
                SkipColumn.USER_ID.columnName,
                SkipColumn.STATION_ID.columnName);

        // A null column list returns every column in table order, and the fixed positions in
        // SkipColumn depend on that order.
        Cursor cursor = db.query(TABLE_NAME, null, whereClause, args, null, null, null);
        List<Skip> skips = adapter.toSkips(cursor);

        db.close();
        return skips;
    }

    @Override
    public void delete(List<Skip> skips) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The ids are written straight into the clause, so no selection args are passed. For
        // skipIds 4 and 9 the clause is "id IN (4,9)".
        db.delete(TABLE_NAME, buildIdInClause(skips), null);

        db.close();
    }

    // HELPER METHODS
    private String buildWhereClause(String... attributes) {
        // Appends each name as "name = ?" and puts " AND " between names but not after the last
        // one; with no names it returns an empty string.
        StringBuilder builder = new StringBuilder();
        int attributesLength = attributes.length;
        for(int i=0; i<attributesLength; i++) {
            builder.append(attributes[i]).append(" = ?");
            if(i < attributesLength - 1) {
                builder.append(" AND ");
            }
        }
        return builder.toString();
    }

    private String buildIdInClause(List<Skip> skips) {
        StringBuilder builder = new StringBuilder();
        builder.append(SkipColumn.ID.columnName).append(" IN ").append("(");
        int skipsLength = skips.size();
        for(int i=0; i<skipsLength; i++) {
            builder.append(Integer.toString(skips.get(i).skipId));
            if(i < skipsLength - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }


    // DB SETUP
    private static final String TABLE_NAME = "SKIP";

    /**
     * The column order here (id, timestamp, userId, stationId) sets positions 0 to 3, which
     * SkipColumn.index uses when a cursor is read.
     */
    public static String CREATE_TABLE_SQL  = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT, %s INTEGER, %s TEXT, %s TEXT);",
            TABLE_NAME,
            SkipColumn.ID.columnName,
            SkipColumn.TIMESTAMP.columnName,
            SkipColumn.USER_ID.columnName,
            SkipColumn.STATION_ID.columnName
    );
}
