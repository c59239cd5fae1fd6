/*
 * Immutable pair of tuning values, variety and popularity, each clamped to the 0..1 range.
 */
package com.torraria.cedar.station.data;

public class StationTuningParams {

	/*
	 * Takes integer percentages and scales them to the 0..1 range.
	 */
	public StationTuningParams(int variety, int popularity) {
		// Float division keeps fractions, so 55 becomes 0.55f, 150 becomes 1.5f and clamps to 1,
		// and -20 clamps to 0.
		this.variety = clamp(variety/100f);
		this.popularity = clamp(popularity/100f);
	}

	public final float variety, popularity;
	private float clamp(float value) {
		if(value > 1f) {
			value = 1f;
		} else if(value < 0f){
			value = 0f;
		}

		return value;
	}

	public StationTuningParams(float variety, float popularity) {
		this.variety = clamp(variety);
		this.popularity = clamp(popularity);
	}
}
