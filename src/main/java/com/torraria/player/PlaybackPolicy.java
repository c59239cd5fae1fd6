/*
 * Declares the playback controls and state queries that AbstractPlayer and EqualizerManager call,
 * each given a Context for the implementation.
 */
package com.torraria.player;

import android.content.Context;

public interface PlaybackPolicy {
	void stop(Context context);

	void togglePause(Context context);

	void pauseIfPlaying(Context context);

	void resumeIfPaused(Context context);

	int getDuration(Context context);

	int getState(Context context);

	int getAudioSessionId(Context context);
}
