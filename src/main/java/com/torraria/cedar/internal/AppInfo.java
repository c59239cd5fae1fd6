package com.torraria.cedar.internal;

/**
 * Holds an API key and secret that are used for all calls to the Torraria API
 * to identify the application that is using the API.
 */
public class AppInfo {
    /**
     * Stored as given; Torraria.register rejects null for either value first.
     */
    public final String apiKey;
    public final String secret;

    public AppInfo(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
