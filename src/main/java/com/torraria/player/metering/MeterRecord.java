/*
 * Holds the fields of one metered play. The constructor sets every field once, and afterwards they
 * are only read through getters; with no setters, a record keeps the values it was built with.
 */
package com.torraria.player.metering;

/**
 * <p>
 * The meter data of one play.
 * </p>
 */
public class MeterRecord {
	private String userId;
	private String accountType;
	private String clientType;
	private String sourceType;
	private String sourceId;
	private String format;
	private String trackId;
	private int bitrate;
	private boolean offline;
	/**
	 * Milliseconds as a long, wide enough for epoch time, unlike the int duration.
	 */
	private long started;
	/**
	 * Milliseconds in an int, so the longest duration it can hold is 2147483647 ms, about 24.8
	 * days.
	 */
	private int duration;
	private String notificationAuth;

	/**
	 * started is the start time in ms, duration the played time in ms.
	 */
	public MeterRecord(String userId, String accountType, String clientType, String sourceType,
			String sourceId, String format, String trackId, int bitrate, boolean offline,
			long started, int duration, String notificationAuth) {
		this.userId = userId;
		this.accountType = accountType;
		this.clientType = clientType;
		this.sourceType = sourceType;
		this.sourceId = sourceId;
		this.format = format;
		this.trackId = trackId;
		this.bitrate = bitrate;
		this.offline = offline;
		this.started = started;
		this.duration = duration;
		this.notificationAuth = notificationAuth;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getClientType() {
		return clientType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getFormat() {
		return format;
	}

	public String getTrackId() {
		return trackId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public boolean isOffline() {
		return offline;
	}

	public long getStarted() {
		return started;
	}

	public int getDuration() {
		return duration;
	}

	public String getNotificationAuth() {
		return notificationAuth;
	}
}
