/*
 * Checked exception whose message names the required track parcel field that was missing or
 * invalid.
 */
package com.torraria.player;

/**
 * Exception for TorrariaTrackParcel related errors.
 */
public class TrackParcelException extends Exception {
	private static final long serialVersionUID = 1083937661701189336L;

	public TrackParcelException(String message) {
		super(message);
	}
}
