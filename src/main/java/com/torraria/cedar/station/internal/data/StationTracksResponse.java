/*
 * Gson maps a station tracks response onto these fields: the track list plus a Meta block of
 * limits and tuning values. Meta compares by value over all six fields, and hashCode mixes the
 * same six, so two Meta objects that are equal always hash alike.
 */
package com.torraria.cedar.station.internal.data;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.player.data.Track;

import java.util.List;

/**
 * A POJO that represents a server response to a GET station tracks request.
 */
public class StationTracksResponse {

	@SerializedName("tracks") public List<Track> tracks;
	@SerializedName("meta") public Meta meta;

	/**
	 * An object that describes metadata of the current station tracks response.
	 */
	public static class Meta {

		@SerializedName("displayPreviewLimit") public int displayPreviewLimit;
		/**
		 * The JSON key isTunable is read into the field named tunable.
		 */
		@SerializedName("isTunable") public boolean tunable;
		@SerializedName("skipLimit") public int skipLimit;
		@SerializedName("skipLimitDuration") public int skipLimitDuration;
		@SerializedName("popularity") public int popularity;
		@SerializedName("variety") public int variety;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Comparing classes rather than using instanceof means a subclass instance is never
			// equal to a plain Meta.
			if (o == null || getClass() != o.getClass()) return false;

			Meta meta = (Meta) o;

			if (displayPreviewLimit != meta.displayPreviewLimit) return false;
			if (tunable != meta.tunable) return false;
			if (skipLimit != meta.skipLimit) return false;
			if (skipLimitDuration != meta.skipLimitDuration) return false;
			if (popularity != meta.popularity) return false;
			return variety == meta.variety;

		}

		@Override
		public int hashCode() {
			int result = displayPreviewLimit;
			result = 31 * result + (tunable ? 1 : 0);
			result = 31 * result + skipLimit;
			result = 31 * result + skipLimitDuration;
			result = 31 * result + popularity;
			result = 31 * result + variety;
			return result;
		}
	}
}
