/*
 * Reads equalizer settings from a private SharedPreferences file, opened on each call through the
 * stored context. The class only reads values and never writes them.
 */
package com.torraria.player.effects;

import android.content.Context;
import android.content.SharedPreferences;

public class EqualizerPreferences {
	private static String prefsName = "equalizerprefs";
	private static String settingsKey = "equalizersettings";
	private static String bassSettingsKey = "bassequalizersettings";
	private static String surroundSettingsKey = "surroundequalizersettings";
	private static String enabledKey = "enableeq";
	private final Context context;

	public EqualizerPreferences(Context context) {
		this.context = context;
	}

	public boolean isEnabled() {
		// With nothing stored the equalizer counts as enabled, the settings string comes back
		// empty, and both strengths come back 0.
		return getPreferences().getBoolean(enabledKey, true);
	}

	public String getSettings() {
		return getPreferences().getString(settingsKey, "");
	}

	public short getBassStrength() {
		// The stored int is narrowed to short, so 40000 reads as -25536, which setStrength then
		// clamps to 0.
		return (short) getPreferences().getInt(bassSettingsKey, 0);
	}

	public short getSurroundStrength() {
		return (short) getPreferences().getInt(surroundSettingsKey, 0);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
