/*
 * Names the SKIP columns and gives each one's position in a full-row cursor; the declaration order
 * differs from the positions, so use index and not ordinal().
 */
package com.torraria.cedar.internal.storage.skip;

public enum SkipColumn {
    ID("id", 0),
    TIMESTAMP("timestamp", 1),
    STATION_ID("stationId", 3),
    USER_ID("userId", 2);

    public final String columnName;
    public final int index;

    SkipColumn(String name, int index) {
        this.columnName = name;
        this.index = index;
    }
}
