/*
 * Forwards playback feedback for a station to StationService.putFeedback. It sends the feedback
 * type's label and wraps either one track or a list of tracks in FeedbackTracks. The result goes
 * only to the supplied Retrofit callback. No state is kept besides the service.
 */
package com.torraria.cedar.station.internal;

import com.torraria.cedar.internal.service.StationService;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.station.internal.data.FeedbackTracks;
import com.torraria.cedar.station.internal.data.StationTrackFeedback;

import java.util.List;

import retrofit.Callback;

public class FeedbackHandler {

	private StationService service;

	public FeedbackHandler(StationService service) {
		this.service = service;
	}

	public void sendFeedback(String stationId, Track track, StationTrackFeedback type, Callback<Void> callback) {
		service.putFeedback(stationId, type.label, new FeedbackTracks(track), callback);
	}

	/**
	 * The list overload sends many tracks under one feedback type in a single request, as used
	 * when several preview tracks are skipped at once.
	 */
	public void sendFeedback(String stationId, List<Track> tracks, StationTrackFeedback type, Callback<Void> callback) {
		service.putFeedback(stationId, type.label, new FeedbackTracks(tracks), callback);
	}
}
