/*
 * Tracks how far playback has gone so the PlaybackMeter can be told. A subclass calls
 * startReporting when a track begins, onPaused and onResumed to push positions, adjustOffset on
 * seeks, and finishReporting or onTrackEnded to stop. Each reported position is capped at the
 * policy's duration and shifted by the running seek offset. reset clears the meter, offset, track
 * id and start time, so a later track carries nothing over.
 */
package com.torraria.player;

import android.content.Context;

import com.torraria.player.metering.MeterRecord;
import com.torraria.player.metering.PlaybackMeter;

import java.net.URI;

public abstract class AbstractPlayer {
	private static final String TAG = TorrariaPlayer.class.getName();

	/**
	 * Null until startReporting runs with metering on, and null again after reset; every position
	 * callback checks it before use.
	 */
	private PlaybackMeter reporter;

	private int positionOffset;

	private long startTime = 0;
	private String trackId;
	private Context appContext;
	private PlaybackPolicy control;
	private boolean meteringEnabled = true;

	public AbstractPlayer(Context context) {
		appContext = context.getApplicationContext();
		positionOffset = 0;
		control = new DefaultPlaybackPolicy();
	}

	public void toggleMeteringEnabled(boolean shouldEnable) {
		meteringEnabled = shouldEnable;
	}

	protected void play(URI trackLocation) {
		return;
	}

	protected void play(TorrariaTrackParcel track, int position) {
		trackId = track.getTrackId();
	}

	protected void onPaused(int position) {
		if (reporter != null) {
			reporter.updateDuration(getAdjustedPosition(position));
		}
	}

	protected void unpause() {
		return;
	}

	protected void onTrackEnded(int position) {
		int state = control.getState(appContext);
		// Metering stops and state clears only for state 4 or 3. For any other value the meter
		// keeps running, including the 1 returned when the player can't be read.
		if (state == 4 || state == 3) {
			if (reporter != null) {
				reporter.stopMetering(getAdjustedPosition(position));
			}
			reset();
		}
	}

	protected void adjustOffset(int oldPosition, int newPosition, int currentPos) {
		// TorrariaPlayer.seek passes the target first and the position before the seek second, so
		// a seek from 30000 to 90000 takes 60000 off the offset.
		positionOffset += (newPosition - oldPosition);
	}

	protected void startReporting(TorrariaTrackParcel track, int position) {
		if (!meteringEnabled) {
			return;
		}
		startTime = System.currentTimeMillis();
		MeterRecord record = new MeterRecord(track.getUserId(),
				track.getAccountType(), track.getClientType(),
				track.getType(), track.getId(), track.getFormat(),
				track.getTrackId(), track.getBitrate(), track.isOffline(),
				startTime, position, track.getNotificationKey());
		reporter = new PlaybackMeter(appContext, record);
		reporter.startMetering();
		// This sends the trackId field, which only play(TorrariaTrackParcel, int) sets, not the
		// parcel's own id. That call must therefore come first, or the notification carries null.
		reporter.sendStartNotification(trackId, startTime);
	}

	protected void finishReporting(int position) {
		if (reporter != null) {
			reporter.stopMetering(getAdjustedPosition(position));
		}
		reset();
	}

	protected void release() {
		return;
	}

	protected void onResumed(int position) {
		if (reporter != null) {
			reporter.updateDuration(getAdjustedPosition(position));
		}
	}

	private void reset() {
		positionOffset = 0;
		reporter = null;
		trackId = null;
		startTime = 0;
	}

	// Position must account for the positions where the last offset was set and
	// if we're seeking to a position beyond the duration we need to set our
	// reported position to the duration.
	private int getAdjustedPosition(int position) {
		// Example: with duration 200000 and offset -60000, a raw 210000 is capped to 200000 and
		// 140000 is reported. When the player can't be read the duration is 0, so any positive
		// position reports just the offset.
		if (position > control.getDuration(appContext)) {
			position = control.getDuration(appContext);
		}
		return position + positionOffset;
	}
}
