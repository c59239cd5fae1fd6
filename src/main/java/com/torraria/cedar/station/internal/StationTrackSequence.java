/*
 * Holds the station's playback position as one previous track, one current track and an ordered
 * list of upcoming tracks. Loaded batches fill current first and then append to upcoming. Advance
 * moves forward one step, rewind moves back one step, and takeTracks pulls skipped tracks off the
 * front of upcoming. Only one previous track is kept, so at most one step back is possible.
 */
package com.torraria.cedar.station.internal;

import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.internal.data.StationTracksResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class StationTrackSequence {

	private Track previousTrack;
	private Track currentTrack;
	private List<Track> upcomingTracks = new ArrayList<Track>();

	public void addTracks(StationTracksResponse previewTracks) {
		// Each loaded track is reset to INDIFFERENT. The first one becomes current only when there
		// is none, and the rest are appended after any tracks already buffered.
		for (Track track : previewTracks.tracks) {
			track.setStationTrackLikedState(StationTrackLikedState.INDIFFERENT);
			if(currentTrack == null){
				currentTrack = track;
			}else {
				upcomingTracks.add(track);
			}
		}
	}

	/**
	 * Returns the current track followed by the first count upcoming tracks, and removes those
	 * from upcoming while current stays in place. Example: current X with upcoming [A,B,C] and
	 * count 2 returns [X,A,B] and leaves [C]. If count exceeds the upcoming size, Iterator.next
	 * throws NoSuchElementException.
	 */
	public List<Track> takeTracks(int count) {
		Iterator<Track> iterator = upcomingTracks.iterator();
		List<Track> takenTracks = new ArrayList<Track>();
		takenTracks.add(currentTrack);
		for (int i = 0; i < count; i++) {
			takenTracks.add(iterator.next());
			iterator.remove();
		}

		return takenTracks;
	}

	public Track removeTrackAt(int index) {
		Track t = upcomingTracks.get(index);
		// List.remove(Object) drops the first element equal to t.
		upcomingTracks.remove(t);
		return t;
	}

	/**
	 * Callers must check hasUpcoming first, because get(0) throws on an empty list.
	 */
	public void advance() {
		previousTrack = currentTrack;

		currentTrack = upcomingTracks.get(0);
		upcomingTracks.remove(0);
	}

	public boolean isValidIndex(int index) {
		return index >= 0
				&& index < upcomingTracks.size();
	}

	/**
	 * The current track is pushed back to the front of upcoming. Clearing previous means a second
	 * rewind is refused by hasPrevious.
	 */
	public void rewind() {
		upcomingTracks.add(0, currentTrack);
		currentTrack = previousTrack;
		previousTrack = null;
	}

	public Track getCurrent() {
		return currentTrack;
	}

	public boolean hasPrevious() {
		return (previousTrack != null);
	}

	public boolean hasCurrent() {
		return currentTrack != null;
	}

	public boolean hasUpcoming() {
		// There is an upcoming track exactly when index 0 is valid.
		return isValidIndex(0);
	}

	public List<Track> peekUpcoming(int displayPreviewLimit) {
		List<Track> preview = new ArrayList<Track>();
		int upcomingTrackCount = upcomingTracks.size();
		// Returns at most displayPreviewLimit tracks, even though more may be buffered.
		int limit = Math.min(upcomingTrackCount, displayPreviewLimit);

		for (int i = 0; i < limit; i++) {
			preview.add(upcomingTracks.get(i));
		}
		return preview;
	}

	/**
	 * Only upcoming tracks are dropped; current and previous survive.
	 */
	public void clear() {
		upcomingTracks.clear();
	}

	public int upcomingCount() {
		return upcomingTracks.size();
	}

}
