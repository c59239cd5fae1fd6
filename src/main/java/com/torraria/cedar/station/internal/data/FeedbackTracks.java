package com.torraria.cedar.station.internal.data;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.player.data.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper POJO representing tracks ids to send a feedback for.
 */
public class FeedbackTracks {

	/**
	 * Serialized as {"tracks":[{"id":...}]}. The list starts empty so that both constructors only
	 * append to it.
	 */
	@SerializedName("tracks")
	private List<FeedbackTrack> tracks = new ArrayList<>();

	public FeedbackTracks(Track track) {
		tracks.add(new FeedbackTrack(track.id));
	}

	/**
	 * Adds one entry per track, in list order. An empty list produces an empty "tracks" array.
	 */
	public FeedbackTracks(List<Track> tracks) {
		for (Track track : tracks) {
			this.tracks.add(new FeedbackTrack(track.id));
		}
	}

	/**
	 * Helper data structure representing track for feedback request.
	 */
	public static class FeedbackTrack {

		@SerializedName("id")
		public final String trackId;

		public FeedbackTrack(String trackId) {
			this.trackId = trackId;
		}
	}
}
