/*
 * Converts between Skip objects and SKIP rows for DbSkipStorage's reads and inserts.
 */
package com.torraria.cedar.internal.storage.skip;

import android.content.ContentValues;
import android.database.Cursor;

import com.torraria.cedar.station.internal.data.Skip;

import java.util.ArrayList;
import java.util.List;

class SkipDbAdapter {

    public List<Skip> toSkips(Cursor cursor) {
        List<Skip> skips = new ArrayList<>();

        // Columns are read at fixed SkipColumn positions, so the cursor must hold every column in
        // table order. An empty cursor gives an empty list.
        while(cursor.moveToNext()) {
            final int skipId = cursor.getInt(SkipColumn.ID.index);
            final long timestamp = cursor.getLong(SkipColumn.TIMESTAMP.index);
            final String userId = cursor.getString(SkipColumn.USER_ID.index);
            final String stationId = cursor.getString(SkipColumn.STATION_ID.index);
            skips.add(new Skip(skipId, timestamp, userId, stationId));
        }
        // The cursor is closed here, so callers must not use it after this method returns.
        cursor.close();
        return skips;
    }

    public ContentValues toContentValues(Skip skip) {
        // The id is left out so that insert lets the primary key be assigned automatically.
        ContentValues values = new ContentValues();
        values.put(SkipColumn.TIMESTAMP.columnName, skip.timestamp);
        values.put(SkipColumn.USER_ID.columnName, skip.userId);
        values.put(SkipColumn.STATION_ID.columnName, skip.stationId);
        return values;
    }
}
