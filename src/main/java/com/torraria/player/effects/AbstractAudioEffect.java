/*
 * Wraps one Android audio effect bound to an audio session; subclasses supply creation and
 * strength support. The effect is built on construction and again on each reinitialize, with the
 * old one released first. A creation failure leaves the effect null, after which setEnabled does
 * nothing and the usable checks fail.
 */
package com.torraria.player.effects;

import android.media.audiofx.AudioEffect;

abstract class AbstractAudioEffect<T extends AudioEffect> {
	T effect;
	int sessionId;

	public AbstractAudioEffect(int sessionId) {
		initialize(sessionId);
	}

	private void initialize(int sessionId) {
		try {
			this.effect = createEffect(sessionId);
			this.sessionId = sessionId;
			// Session 0 counts as invalid, so an effect made on session 0 starts disabled.
			setEnabled(EqualizerManager.isValidSession(sessionId));
		} catch (Exception e) {
			effect = null;
		}
	}

	protected abstract T createEffect(int sessionId);

	protected boolean isUsable() {
		return effect != null && sessionId != 0 && isStrengthSupported() && isEnabled();
	}

	protected abstract boolean isStrengthSupported();

	public void setEnabled(boolean enabled) {
		if (effect == null) {
			return;
		}
		if (enabled && isSessionValid()) {
			effect.setEnabled(true);
		} else {
			effect.setEnabled(false);
		}
	}

	private boolean isSessionValid() {
		return EqualizerManager.isValidSession(sessionId);
	}

	public void reinitialize(int sessionId) {
		// The effect on the old session is released before one is made for the new session.
		if (effect != null) {
			effect.release();
		}
		initialize(sessionId);
	}

	public boolean isEnabled() {
		return effect != null && effect.getEnabled();
	}

	/**
	 * Limits to 0..maxValue; with a max of 1000, 1500 becomes 1000 and -5 becomes 0.
	 */
	protected short clamp(short val, short maxValue) {
		return RangeUtils.clamp(val, (short) 0, maxValue);
	}
}
