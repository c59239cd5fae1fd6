/*
 * Bass boost on one audio session: createEffect builds a BassBoost at priority 0 through
 * initialize, and setStrength pushes a clamped strength.
 */
package com.torraria.player.effects;

import android.media.audiofx.BassBoost;

import java.util.UUID;

class BassBoostEffect extends AbstractAudioEffect<BassBoost> {

	private static final UUID bassBoostType = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b");

	public BassBoostEffect(int sessionId) {
		super(sessionId);
	}

	protected BassBoost initialize(int sessionId) {
		return new BassBoost(0, sessionId);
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
		// Does nothing unless the effect exists, the session is nonzero, strength is supported and
		// the effect is enabled.
		if (isUsable()) {
			effect.setStrength(clamp(strength, (short) 1000));
		}
	}

	@Override
	protected BassBoost createEffect(int sessionId) {
		return initialize(sessionId);
	}

}
