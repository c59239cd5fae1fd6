package com.torraria.player.device;

import android.os.Build;

/**
 * A device, or a pattern of devices: manufacturer and model as regular expressions.
 */
public class LameDevice {
	private final String manufacturer;
	private final String model;

	public LameDevice(String manufacturer, String model) {
		this.manufacturer = manufacturer;
		this.model = model;
	}

	/**
	 * Any manufacturer.
	 */
	public LameDevice(String model) {
		this(".*", model);
	}

	public static LameDevice getCurrentDevice() {
		return new LameDevice(Build.MANUFACTURER, Build.MODEL);
	}

	/**
	 * True when this entry's patterns match the other device's manufacturer and model.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LameDevice)) {
			return false;
		}
		LameDevice device = (LameDevice) o;
		return device.manufacturer.matches(manufacturer) && device.model.matches(model);
	}
}
