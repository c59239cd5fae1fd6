/*
 * Holds one lazily created holder whose mode starts as NORMAL and enabled as false. Nothing in the
 * class changes either value afterwards, and NORMAL is the only mode with a null key.
 */
package com.torraria.player;

public class PlayerModeManager {
	private static PlayerModeManager instance;
	private Mode mode = Mode.NORMAL;
	private boolean enabled = false;

	public static enum Mode {
		CAR("auto_mode"), KIDS("kids_mode"), NORMAL(null);

		public final String key;

		Mode(String key) {
			this.key = key;
		}
	}

	public static PlayerModeManager getInstance() {
		if (instance == null) {
			instance = new PlayerModeManager();
		}
		return instance;
	}

	private PlayerModeManager() {
	}

	public Mode getMode() {
		return mode;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
