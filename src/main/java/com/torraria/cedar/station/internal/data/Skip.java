package com.torraria.cedar.station.internal.data;

/**
 * Represents a single skip that was made for a station.
 */
public class Skip {

	/**
	 * Id of this skip, -1 until one is assigned.
	 */
	public int skipId = -1;

	/**
	 * Time that this skip was made from.
	 */
	public final long timestamp;

	/**
	 * Id of the station this skip was made for.
	 */
	public final String stationId;

	/**
	 * Id of the user who made this skip.
	 */
	public final String userId;

	/**
	 * skipId stays -1 until one is assigned, for example once storage gives the skip an id.
	 */
	public Skip(long timestamp, String userId, String stationId) {
		this.timestamp = timestamp;
		this.stationId = stationId;
		this.userId = userId;
	}

	public Skip(int skipId, long timestamp, String userId, String stationId) {
		this.skipId = skipId;
		this.timestamp = timestamp;
		this.stationId = stationId;
		this.userId = userId;
	}

	/**
	 * Returns a number of milliseconds left until this skip will stop being taken into consideration when determining
	 * the number of skips remaining for a station.
	 *
	 * @param skipValidityDuration time frame in which a skip can be counted in the remaining skip count
	 * @param currentTime          current unix timestamp
	 */
	public long getRemainingMillis(long skipValidityDuration, long currentTime) {
		// Example: timestamp 1000, validity 5000, current time 4000 gives 2000 ms left. The result
		// turns negative once the skip has passed its validity window.
		return timestamp + skipValidityDuration - currentTime;
	}

	/**
	 * Checks if this skip is expired at the moment when the method is called. If the skip was made in the past, but it
	 * was so long ago that it doesn't affect the current number of skips remaining for a station, the skip is
	 * considered expired.
	 *
	 * @param skipValidityDuration time frame in which a skip can be counted in the remaining skip count
	 * @param currentTime          current unix timestamp
	 * @return {@code true} if this skip won't affect the remaining skips count
	 */
	public boolean isExpired(long skipValidityDuration, long currentTime) {
		// Zero counts as expired, so a skip stops counting exactly at timestamp + validity.
		return getRemainingMillis(skipValidityDuration, currentTime) <= 0;
	}

	/**
	 * Equality uses only skipId, so any two skips still at -1 compare equal whatever their time,
	 * user or station.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Skip) {
			Skip otherSkip = (Skip) o;
			return skipId == otherSkip.skipId;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return skipId;
	}
}
