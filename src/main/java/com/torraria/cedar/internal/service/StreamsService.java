/*
 * Retrofit interface that requests the streams for one track in a given file format and bitrate,
 * sent as query parameters, returning Streams to the callback.
 */
package com.torraria.cedar.internal.service;

import com.torraria.cedar.player.internal.data.Streams;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface StreamsService {
    @GET("/v2.0/streams")
    public void getStreams(
            @Query("track") String trackId,
            @Query("format") String fileFormat,
            @Query("bitrate") int bitRate,
            Callback<Streams> callback
    );
}
