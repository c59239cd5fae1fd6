/*
 * Turns playback requests into command intents for TorrariaPlaybackService and answers queries by
 * reading the service's player directly. Play, seek, stop and pause each build a Bundle naming the
 * command and its arguments. startService then adds two class-wide flags before starting the
 * service. Queries fall back to fixed values when the player can't be read, and the conditional
 * commands act on the state those queries return.
 */
package com.torraria.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DefaultPlaybackPolicy implements PlaybackPolicy {

	private static boolean defaultAudioFocus = true;
	private static boolean meteringEnabled = true;

	public void playFromPosition(Context context, TorrariaTrackParcel track, int startPos) {
		sendPlay(context, track, startPos);
	}

	public void seek(Context context, int millis, boolean shouldPlayAfterSeek) {
		int state = getState(context);
		// A seek is only sent in state 3 or 4; in every other state it is dropped.
		if (state == 3 || state == 4) {
			sendSeek(context, millis, shouldPlayAfterSeek);
		}
	}

	/**
	 * Attempts to get the player that the service is using and then poll it for its position.
	 */
	public int getPosition(Context context) {
		try {
			return TorrariaPlaybackService.getPlayer().getPosition();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getDuration(Context context) {
		try {
			return TorrariaPlaybackService.getPlayer().getDurationMillis();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getState(Context context) {
		try {
			return TorrariaPlaybackService.getPlayer().getState();
		} catch (Exception e) {
			// Returns 1 when the player can't be read. Seek, pauseIfPlaying and resumeIfPaused all
			// ignore 1, so no command is sent in that case.
			return 1;
		}
	}

	@Override
	public int getAudioSessionId(Context context) {
		try {
			return TorrariaPlaybackService.getPlayer().getAudioStreamSessionId();
		} catch (Exception e) {
			return 0;
		}
	}

	public void stop(Context context) {
		sendCommand(context, "stop");
	}

	public void togglePause(Context context) {
		sendCommand(context, "toggle_pause");
	}

	public void pauseIfPlaying(Context context) {
		int state = getState(context);
		// States 3 and 2 both count as pausable here, while resumeIfPaused acts only on 4;
		// togglePause itself is sent with no state check.
		if (state == 3 || state == 2) {
			togglePause(context);
		}
	}

	public void resumeIfPaused(Context context) {
		int state = getState(context);
		if (state == 4) {
			togglePause(context);
		}
	}

	private static void sendPlay(Context context, TorrariaTrackParcel track, int startPos) {
		Bundle data = new Bundle();
		data.putString("com.torraria.player.COMMAND", "play");
		data.putInt("com.torraria.player.PLAY_FROM_POSITION", startPos);
		data.putParcelable("com.torraria.player.TORRARIA_TRACK_PARCEL", track);
		startService(context, data);
	}

	private static void sendSeek(Context context, int msec, boolean shouldPlayAfterSeek) {
		Bundle data = new Bundle();
		data.putString("com.torraria.player.COMMAND", "seek");
		data.putInt("com.torraria.player.POSITION", msec);
		data.putBoolean("com.torraria.player.PLAY_AFTER_SEEK", shouldPlayAfterSeek);
		startService(context, data);
	}

	private static void sendCommand(Context context, String cmd) {
		Bundle data = new Bundle();
		data.putString("com.torraria.player.COMMAND", cmd);
		startService(context, data);
	}

	private static void startService(Context context, Bundle command) {
		Intent intent = new Intent(context.getApplicationContext(), TorrariaPlaybackService.class);
		// Both flags are static, so a setter call on any instance changes the extras on every
		// later intent from every instance. The command bundle is added last, so its keys win on a
		// clash.
		intent.putExtra("com.torraria.player.DEFAULT_AUDIO_FOCUS", defaultAudioFocus);
		intent.putExtra("com.torraria.player.METERING_ENABLED", meteringEnabled);
		intent.putExtras(command);
		context.getApplicationContext().startService(intent);
	}

	public void setDefaultAudioFocus(boolean shouldRequestAudioFocus) {
		DefaultPlaybackPolicy.defaultAudioFocus = shouldRequestAudioFocus;
	}

	public void setMeteringEnabled(boolean enableMetering) {
		DefaultPlaybackPolicy.meteringEnabled = enableMetering;
	}
}
