package com.torraria.cedar.station.internal.tuner;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;

/**
 * Allows for configuring a station tuning as well as for setting a feedback on a currently playing track from a station.
 */
public interface Tuner {

	/**
	 * @return Whether or not a station that the tuner is linked to can be tuned.
	 */
	boolean isTunable();

	/**
	 * Changes station's tuning.
	 *
	 * @param newTuningParams new values to be applied to the tuner
	 * @param callback        callback that will be invoked once the retune has been completed
	 */
	void tune(StationTuningParams newTuningParams, CompletionCallback callback);

	/**
	 * @return Station tuning params in order to configure the station with.
	 */
	StationTuningParams getTuningParams();

	/**
	 * Sets a currently playing track to a specific {@code likeState}.
	 *
	 * @param track     Track to set the like state of.
	 * @param likeState New like state for the track.
	 * @param callback  callback that will be invoked once the setting the like state has been completed
	 */
	void setTrackLikedState(Track track, StationTrackLikedState likeState, CompletionCallback callback);
}
