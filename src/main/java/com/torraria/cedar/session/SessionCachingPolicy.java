/*
 * Storage for the serialized session string; NONE keeps nothing.
 */
package com.torraria.cedar.session;

public interface SessionCachingPolicy {

    void store(String serializedSession);

    String load();

    public static final SessionCachingPolicy NONE = new NoCacheSessionCachingPolicy();
}
