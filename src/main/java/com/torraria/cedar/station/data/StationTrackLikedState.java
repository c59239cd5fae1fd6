/*
 * The three feedback states a station track can hold. Newly loaded tracks start as INDIFFERENT.
 */
package com.torraria.cedar.station.data;

public enum StationTrackLikedState {
	LIKED, INDIFFERENT, DISLIKED
}
