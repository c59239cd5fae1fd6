/*
 * Lazily built singleton that gives the SDK its two stores: events kept in SharedPreferences and
 * skips kept in the SQLite database. The first getInstance call creates both, and later calls
 * return the same object whatever context they pass.
 */
package com.torraria.cedar.internal.storage;

import android.content.Context;

import com.torraria.cedar.internal.storage.event.EventStorage;
import com.torraria.cedar.internal.storage.event.SharedPrefsEventStorage;
import com.torraria.cedar.internal.storage.skip.DbSkipStorage;
import com.torraria.cedar.internal.storage.skip.SkipStorage;

public class Storage {
    private EventStorage eventStorage;
    private SkipStorage skipStorage;

    private static Storage instance;

    private Storage(EventStorage eventStorage, SkipStorage skipStorage) {
        this.eventStorage = eventStorage;
        this.skipStorage = skipStorage;
    }

    public static Storage getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that neither store keeps a caller's Activity
            // alive.
            context = context.getApplicationContext();
            instance = new Storage(
                    new SharedPrefsEventStorage(context),
                    new DbSkipStorage(context)
            );
        }

        return instance;
    }

    public EventStorage getEventStorage() {
        return this.eventStorage;
    }

    public SkipStorage getSkipStorage() {
        return this.skipStorage;
    }
}
