/*
 * Public contract for playing a station: a current track with a list of upcoming preview tracks,
 * skipping that may be limited, liked-state feedback and tuning. Creation is asynchronous and
 * reports through CreationCallback. In TorrariaStationPlayer, most calls rely on components built
 * from the first loaded track batch, so they should wait for the success callback.
 */
package com.torraria.cedar.station;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;

import java.util.List;

public interface StationPlayer {
	public static final long NEVER = Long.MAX_VALUE;

	/* Preview tracks */
	void play();
	void forceLoadTracks(boolean play);
	void setPreviewTracksChangeListener(PreviewTracksChangeListener listener);

	List<Track> getPreviewTracks();
	void playPreviewTrackAtIndex(int index);
	void removePreviewTrackAtIndex(int index);

	/* Skipping */
	boolean canSkipForward();
	boolean canSkipBackward();
	
	int getNumberOfSkipsLeft();
	long getNextSkipCountUpdateTimeInMilis();
	boolean hasUnlimitedSkips();

	void skipForward();
	void skipBackward();

	/* Liked state */
	Track getCurrentTrack();
	void setCurrentTrackLikedState(StationTrackLikedState state, CompletionCallback callback);
	StationTrackLikedState getCurrentTrackLikedState();

	/* Tuning */
	boolean canTune();
	void tune(StationTuningParams params, CompletionCallback callback);
	StationTuningParams getStationTuningParams();

	/* Static components */
	String getStationId();
	Player getPlayer();

	/**
	 * TorrariaStationPlayer calls one of these on the main thread, after its first track request
	 * succeeds or after its retry has failed.
	 */
	public interface CreationCallback {
		void onStationPlayerCreationSuccess(StationPlayer stationPlayer);
		void onStationPlayerCreationError(TorrariaError error);
	}
}
