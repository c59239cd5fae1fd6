/*
 * Limits a short to min..max; for example, clamp(1500, 0, 1000) gives 1000.
 */
package com.torraria.player.effects;

class RangeUtils {
	public static short clamp(short val, short min, short max) {
		if (val < min) {
			return min;
		}
		if (val > max) {
			return max;
		}
		return val;
	}
}
