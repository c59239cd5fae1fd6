/*
 * Keeps one equalizer, plus bass boost and virtualizer effects, attached to the player's current
 * audio session and applies the user's saved settings to them. init must run first to create the
 * preferences and the two effects. After that, onSessionChanged rebuilds all three for a new
 * session and reapplies the settings. Band and enable changes go through getOrCreateEqualizer,
 * which replaces a dead or missing equalizer and resyncs the effects when the player's session
 * differs from the stored one.
 */
package com.torraria.player.effects;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torraria.player.DefaultPlaybackPolicy;
import com.torraria.player.PlaybackPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class EqualizerManager {
	private Equalizer equalizer;
	private Context appContext;
	private PlaybackPolicy playback;
	private static EqualizerManager instance;
	private int sessionId;
	private EqualizerPreferences settings;
	private BassBoostEffect bassBoost;
	private VirtualizerEffect virtualizer;

	public static EqualizerManager getInstance() {
		if (instance == null) {
			instance = new EqualizerManager();
		}
		return instance;
	}

	public static void init(Context context) {
		EqualizerManager manager = getInstance();
		manager.setup(context);
	}

	private void setup(Context context) {
		appContext = context.getApplicationContext();
		settings = new EqualizerPreferences(appContext);
		// Both effects start on the session the policy reports at setup. The stored sessionId
		// stays 0 until getOrCreateEqualizer or onSessionChanged sees a different one.
		bassBoost = new BassBoostEffect(playback.getAudioSessionId(context));
		virtualizer = new VirtualizerEffect(playback.getAudioSessionId(context));
		equalizer = getOrCreateEqualizer();
	}

	protected static boolean isValidSession(int session) {
		return session != 0;
	}

	private EqualizerManager() {
		playback = new DefaultPlaybackPolicy();
		sessionId = 0;
	}

	public void onSessionChanged(int session) {
		if (sessionId == session) {
			return;
		}
		// The session is stored before applySavedSettings runs, because setEnabled there skips all
		// work while the stored session is 0.
		recreateEqualizer(session);
		setSessionId(session);
		applySavedSettings();
	}

	private void recreateEqualizer(int session) {
		if (equalizer != null) {
			// Only an existing equalizer is replaced here; when none exists, the next
			// getOrCreateEqualizer call creates one.
			equalizer.release();
			equalizer = EqualizerFactory.createEqualizer(session);
		}
	}

	public void applySavedSettings() {
		if (!isEqualizerSupported()) {
			return;
		}
		// Stops early when the user turned the equalizer off, leaving the current levels
		// untouched.
		if (!getSettings().isEnabled()) {
			return;
		}
		String settingsString = getSettings().getSettings();
		if (TextUtils.isEmpty(settingsString)) {
			return;
		}
		Equalizer workingEq = getOrCreateEqualizer();
		if (workingEq == null) {
			return;
		}
		setEnabled(!isSessionInvalid());
		bassBoost.setStrength(getSettings().getBassStrength());
		virtualizer.setStrength(getSettings().getSurroundStrength());
		// The saved string is parsed by Equalizer.Settings, and each band level it holds is
		// applied in band order through setBandLevel.
		Equalizer.Settings eqSettings = new Equalizer.Settings(settingsString);
		for (short i = 0; i < eqSettings.numBands; i++) {
			setBandLevel(i, eqSettings.bandLevels[i]);
		}
	}

	public boolean isEqualizerSupported() {
		return equalizer != null && isEffectAvailable(equalizerType);
	}

	private boolean hasEqualizer() {
		return equalizer != null;
	}

	private boolean isEffectAvailable(UUID effectType) {
		AudioEffect.Descriptor[] descriptors = null;
		List<AudioEffect.Descriptor> list = new ArrayList<AudioEffect.Descriptor>();
		try {
			descriptors = AudioEffect.queryEffects();
			list.addAll(Arrays.asList(descriptors));
		} catch (Exception e) {}
		for (AudioEffect.Descriptor desc : list) {
			if (desc.type.equals(effectType)) {
				return true;
			}
		}
		return false;
	}

	@Nullable
	private Equalizer getOrCreateEqualizer() {
		int session = playback.getAudioSessionId(appContext);
		if (equalizer != null) {
			try {
				// A cheap read serves as a liveness probe; if it throws, the equalizer is rebuilt
				// on the policy's current session.
				equalizer.getBandLevel((short) 0);
			} catch (Exception e) {
				equalizer = EqualizerFactory.createEqualizer(session);
				// Moving to a new session also rebuilds the bass boost and virtualizer, so all
				// three effects share one session.
				if (session != sessionId) {
					setSessionId(session);
				}
			}
		} else {
			equalizer = EqualizerFactory.createEqualizer(session);
			if (session != sessionId) {
				setSessionId(session);
			}
		}
		return equalizer;
	}

	private void setSessionId(int session) {
		sessionId = session;
		bassBoost.reinitialize(session);
		virtualizer.reinitialize(session);
	}

	public void setBandLevel(short band, short level) {
		if (!hasEqualizer()) {
			return;
		}
		Equalizer workingEq = getOrCreateEqualizer();
		if (workingEq != null) {
			try {
				workingEq.setBandLevel(band, level);
			} catch (Exception ignored) {
			}
		}
	}

	public EqualizerPreferences getSettings() {
		return settings;
	}

	public void setEnabled(boolean enabled) {
		// While the stored session is 0 nothing changes, including the bass boost and virtualizer.
		if (isSessionInvalid()) {
			return;
		}
		Equalizer workingEq = getOrCreateEqualizer();
		if (workingEq != null) {
			workingEq.setEnabled(enabled);
		}
		bassBoost.setEnabled(enabled);
		virtualizer.setEnabled(enabled);
	}

	private boolean isSessionInvalid() {
		return !isValidSession(sessionId);
	}

	private static final UUID equalizerType = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");
}
