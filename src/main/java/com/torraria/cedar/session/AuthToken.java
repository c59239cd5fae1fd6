/*
 * Holds an access and refresh token pair with a lifetime in seconds, parsed by Gson from
 * snake_case JSON, and works out its expiry from the object's creation time.
 */
package com.torraria.cedar.session;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthToken implements Serializable {

    private static final long serialVersionUID = 6471323604120959792L;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private long expiresIn;

    /**
     * Creation time in milliseconds; Gson builds instances through the no-arg constructor, so a
     * token parsed from a response without this field counts from parse time.
     */
    private long issuedAt;

    public AuthToken() {
        issuedAt = System.currentTimeMillis();
    }

    public AuthToken(final String accessToken, final String refreshToken, final long expiresIn) {
        this();
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public boolean isValid() {
        return accessToken != null && refreshToken != null && !hasExpired();
    }

    public long getExpiryTimeInMilis() {
        // Seconds times 1000 are added to the creation time: issued at 1,000,000 ms with expiresIn
        // 3600 gives an expiry of 4,600,000 ms.
        return issuedAt + expiresIn * 1000;
    }

    public boolean expiresBefore(final long time) {
        // Strict comparison, so a token still counts as unexpired at its exact expiry instant.
        return getExpiryTimeInMilis() < time;
    }

    public boolean hasExpired() {
        return expiresBefore(System.currentTimeMillis());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Shared token with null strings whose isValid always returns false; Session uses it when no
     * token is given.
     */
    public static final AuthToken EMPTY = new AuthToken() {
        @Override
        public boolean isValid() {
            return false;
        }
    };
}
