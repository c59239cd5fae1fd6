/*
 * Retrofit interface for playback sessions. getSession creates one with a POST carrying only the
 * apikey query. validateSession fetches a given session by id and passes trackId and context as
 * query parameters. Both hand a Sessions result to an asynchronous callback.
 */
package com.torraria.cedar.internal.service;

import com.torraria.cedar.player.internal.data.Sessions;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PlaybackSessionService {

    @GET("/v2.0/sessions/{sessionId}")
    public void validateSession(
        @Query("apikey") String apikey,
        @Path("sessionId") String sessionId,
        @Query("trackId") String trackId,
        @Query("context") String context,
        Callback<Sessions> callback
    );

    @POST("/v2.0/sessions")
    public void getSession(
        @Query("apikey") String apikey,
        Callback<Sessions> callback
    );
}
