/*
 * Builds an Equalizer for a session. It returns null on Samsung devices running API 18, or when
 * construction fails on both attempts.
 */
package com.torraria.player.effects;

import android.media.audiofx.Equalizer;
import android.os.Build;
import android.support.annotation.Nullable;

class EqualizerFactory {
	@Nullable
	static Equalizer createEqualizer(int session) {
		if (isProblematicDevice()) {
			return null;
		}
		// Session 0 still gets an equalizer, but it starts disabled.
		boolean equalizerEnabled = session != 0;
		Equalizer eq = null;
		try {
			eq = new Equalizer(0, session);
			eq.setEnabled(equalizerEnabled);
		} catch (Exception e) {
			// One retry is made. A half-built instance left by a failed setEnabled is released
			// first; if the retry also throws, null is returned.
			try {
				if (eq != null) {
					eq.release();
				}
				eq = new Equalizer(0, session);
				eq.setEnabled(equalizerEnabled);
			} catch (Exception releaseException) {
				eq = null;
			}
		}
		return eq;
	}

	private static boolean isProblematicDevice() {
		return isAffectedDevice(Build.MANUFACTURER.toLowerCase(), Build.VERSION.SDK_INT);
	}

	private static boolean isAffectedDevice(String manufacturer, int androidSDKInt) {
		return androidSDKInt == Build.VERSION_CODES.JELLY_BEAN_MR2 && manufacturer.contains("samsung");
	}
}
