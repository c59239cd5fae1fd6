/*
 * Contract for saving skips, finding them by user and station, and deleting them.
 */
package com.torraria.cedar.internal.storage.skip;

import com.torraria.cedar.station.internal.data.Skip;

import java.util.List;

public interface SkipStorage {
    void save(Skip skip);
    List<Skip> query(String userId, String stationId);
    void delete(List<Skip> skips);
}
