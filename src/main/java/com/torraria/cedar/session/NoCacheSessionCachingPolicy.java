/*
 * Discards stored sessions and loads null, so every start begins CLOSED.
 */
package com.torraria.cedar.session;

class NoCacheSessionCachingPolicy implements SessionCachingPolicy {

    @Override
    public void store(final String serializedSession) { }

    @Override
    public String load() {
        return null;
    }
}
