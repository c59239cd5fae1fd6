/*
 * Gson model for a session response: a wrapper around one session object that holds its id and
 * whether it is valid.
 */
package com.torraria.cedar.player.internal.data;

import com.google.gson.annotations.SerializedName;

public class Sessions {
    @SerializedName("session")
    public Session session;


    public static class Session {

        @SerializedName("id")
        public String sessionId;

        @SerializedName("valid")
        public boolean valid;
    }
}
