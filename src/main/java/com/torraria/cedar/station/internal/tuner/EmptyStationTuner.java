package com.torraria.cedar.station.internal.tuner;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.exception.IllegalTuningException;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;

/**
 * Implementation of a tuner that is used when a station tuning isn't available for a user. Calling
 * any of the object's methods except {@link #isTunable()} will result in {@code IllegalTuningException} being thrown.
 */
public class EmptyStationTuner implements Tuner {

	/**
	 * The only method that does not throw, so callers should check it before calling the others.
	 */
	@Override
	public boolean isTunable() {
		return false;
	}

	@Override
	public void tune(StationTuningParams newValues, CompletionCallback callback) {
		throw new IllegalTuningException();
	}

	/**
	 * Throws rather than returning null, because this tuner has no parameters.
	 */
	@Override
	public StationTuningParams getTuningParams() {
		throw new IllegalTuningException();
	}

	@Override
	public void setTrackLikedState(Track track, StationTrackLikedState likeState, CompletionCallback callback) {
		throw new IllegalTuningException();
	}
}
