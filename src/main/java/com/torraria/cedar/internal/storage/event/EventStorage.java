/*
 * Contract for keeping pending EventLog objects: save adds one, remove drops one, and loadEvents
 * returns the current set.
 */
package com.torraria.cedar.internal.storage.event;

import com.torraria.cedar.internal.logging.log.EventLog;

import java.util.Set;

public interface EventStorage {
    Set<EventLog> loadEvents();
    void saveEvent(EventLog eventLog);
    void removeEvent(EventLog eventLog);
}
