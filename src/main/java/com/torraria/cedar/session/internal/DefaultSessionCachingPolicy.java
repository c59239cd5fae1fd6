/*
 * Keeps the serialized session string in private SharedPreferences under one fixed key.
 */
package com.torraria.cedar.session.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.torraria.cedar.session.SessionCachingPolicy;

public class DefaultSessionCachingPolicy implements SessionCachingPolicy {

    private SharedPreferences preferences;

    public DefaultSessionCachingPolicy(Context context) {
        preferences = context.getSharedPreferences("prefs_torraria", Context.MODE_PRIVATE);
    }

    @Override
    public void store(final String serializedSession) {
        // commit writes synchronously, so the value is saved before store returns; its success
        // flag is ignored.
        preferences.edit().putString("prefs_session", serializedSession).commit();
    }

    @Override
    public String load() {
        // Null when nothing has been stored yet.
        return preferences.getString("prefs_session", null);
    }
}
