/*
 * Keeps pending events in one SharedPreferences string set, each entry being the JSON envelope of
 * one event from EventLogJsonSerializer. Each operation reads the whole set and works on a copy;
 * save and remove write the copy back with commit. Entries are matched by their JSON text, so two
 * events with identical fields share one entry. Removal needs an event that serializes to exactly
 * the stored string.
 */
package com.torraria.cedar.internal.storage.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torraria.cedar.internal.logging.log.EventLog;
import com.torraria.cedar.internal.logging.log.EventLogJsonSerializer;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefsEventStorage implements EventStorage {
    private static final String PREFS_EVENTS = "prefs_events";

    private SharedPreferences prefs;
    private Gson gson;

    public SharedPrefsEventStorage(Context context) {
        prefs = context.getSharedPreferences("prefs_torraria", Context.MODE_PRIVATE);

        GsonBuilder builder = new GsonBuilder();
        // The adapter matches EventLog exactly, so it only applies because toJson and fromJson
        // below pass EventLog.class as the type.
        builder.registerTypeAdapter(EventLog.class, new EventLogJsonSerializer());
        gson = builder.create();
    }

    @Override
    public Set<EventLog> loadEvents() {
        Set<String> storedEvents = getStoredEvents();

        Set<EventLog> storedEventsLogs = new HashSet<>();
        for (String eventJson : storedEvents) {
            // The class name in the envelope brings each entry back as its concrete subclass, and
            // the events come back in no fixed order.
            EventLog eventLog = gson.fromJson(eventJson, EventLog.class);
            storedEventsLogs.add(eventLog);
        }

        return storedEventsLogs;
    }

    @Override
    public void saveEvent(EventLog eventLog) {
        Set<String> storedEvents = getStoredEvents();

        String eventJson = gson.toJson(eventLog, EventLog.class);
        // Adding JSON that is already present leaves the set unchanged, though it is still written
        // back.
        storedEvents.add(eventJson);

        saveStoredEvents(storedEvents);
    }

    @Override
    public void removeEvent(EventLog eventLog) {
        Set<String> storedEvents = getStoredEvents();

        String eventJson = gson.toJson(eventLog, EventLog.class);
        // If this JSON is not stored, nothing is removed, but the set is still committed.
        storedEvents.remove(eventJson);

        saveStoredEvents(storedEvents);
    }

    private Set<String> getStoredEvents() {
        Set<String> storedEvents = prefs.getStringSet(PREFS_EVENTS, null);
        if (storedEvents == null) {
            storedEvents = new HashSet<>();
        } else {
            // the set returned by SharedPreferences must not be modified in place
            storedEvents = new HashSet<>(storedEvents);
        }

        return storedEvents;
    }

    private void saveStoredEvents(Set<String> storedEvents) {
        // commit writes synchronously on the calling thread, and the fresh copy is stored rather
        // than the set read from prefs.
        prefs.edit().putStringSet(PREFS_EVENTS, storedEvents).commit();
    }
}
