/*
 * Virtualizer on one audio session: createEffect makes a Virtualizer at priority 0 via initialize,
 * and setStrength applies a clamped strength.
 */
package com.torraria.player.effects;

import android.media.audiofx.Virtualizer;

import java.util.UUID;

class VirtualizerEffect extends AbstractAudioEffect<Virtualizer> {

	private static final UUID virtualizerType = UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b");

	public VirtualizerEffect(int sessionId) {
		super(sessionId);
	}

	protected Virtualizer initialize(int sessionId) {
		return new Virtualizer(0, sessionId);
	}

	@Override
	public boolean isStrengthSupported() {
		return effect != null && effect.getStrengthSupported();
	}

	/**
	 * @param strength
	 *            Strength is from 0-1000
	 */
	public void setStrength(short strength) {
		// Silently skipped unless the effect exists, has a nonzero session, supports strength and
		// is enabled; otherwise the strength is clamped to 0..1000.
		if (isUsable()) {
			effect.setStrength(clamp(strength, (short) 1000));
		}
	}

	@Override
	protected Virtualizer createEffect(int sessionId) {
		return initialize(sessionId);
	}
}
