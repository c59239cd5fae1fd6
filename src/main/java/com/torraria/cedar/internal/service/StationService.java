/*
 * Retrofit interface for station endpoints, each addressed by station id in the path. putTuning
 * sends tuning parameters and putFeedback sends feedback tracks, both as request bodies with no
 * result value. getTracks fetches tracks, with count and previews as query parameters.
 */
package com.torraria.cedar.internal.service;

import com.torraria.cedar.station.data.StationTuningParams;
import com.torraria.cedar.station.internal.data.FeedbackTracks;
import com.torraria.cedar.station.internal.data.StationTracksResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface StationService {
    @PUT("/v2.0/stations/{stationId}/tuning")
    public void putTuning(
        @Path("stationId") String stationId,
        @Body StationTuningParams params,
        Callback<Void> callback
    );

    /**
     * action is placed in the URL path, so its value selects the feedback endpoint.
     */
    @PUT("/v2.0/stations/{stationId}/feedback/{action}")
    public void putFeedback(
        @Path("stationId") String stationId,
        @Path("action") String action,
        @Body FeedbackTracks feedbackTracks,
        Callback<Void> cb
    );

    /**
     * Both counts are primitive ints, so Retrofit always sends them, including 0.
     */
    @GET("/v2.0/stations/{stationId}/tracks")
    public void getTracks(
        @Path("stationId") String stationId,
        @Query("count") int count,
        @Query("previews") int previews,
        Callback<StationTracksResponse> callback
    );
}
