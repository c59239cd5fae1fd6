package com.torraria.cedar.station.internal.data;

import com.torraria.cedar.station.data.StationTrackLikedState;

/**
 * Enum describing all possible feedback types that can be made for a station track.
 */
public enum StationTrackFeedback {

	LIKE("like"),
	DISLIKE("dislike"),
	PLAY("play"),
	UNPLAY("unplay"),
	SKIP("skip"),
	FAVORITE("favorite"),
	UNFAVORITE("unfavorite");

	public final String label;

	StationTrackFeedback(String label) {
		this.label = label;
	}

	/**
	 * Returns the wire label, so string concatenation produces values such as "like" rather than
	 * the constant name.
	 */
	@Override
	public String toString() {
		return label;
	}

	public static StationTrackFeedback fromLikedState(StationTrackLikedState likedState) {
		switch (likedState) {
			case LIKED:
				return LIKE;
			case DISLIKED:
				return DISLIKE;
			// Any other liked state maps to null, so callers must cope with a missing feedback
			// type.
			default:
				return null;
		}
	}
}
