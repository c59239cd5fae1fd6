package com.torraria.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable wrapper class for Track.
 */
public class TorrariaTrackParcel implements Parcelable {

	// Required
	private String trackUrl, userId, accountType, clientType, mediaType,
			itemId, format, trackId;

	/**
	 * Must be non-zero; the constructor rejects 0.
	 */
	private int bitrate;
	/**
	 * Sent through the parcel as the string "true" or "false", not as an int or byte.
	 */
	private boolean offline;
	/**
	 * Required and non-empty, like the other required strings.
	 */
	private String notificationKey;

	// Optional for playback.
	private String trackName, trackAlbumName, artistName, trackAlbumId, albumArtSource;

	/**
	 * Resource IDs are not validated; they are passed through to the parcel as given.
	 */
	private int notificationIconResId;
	private int notificationIconPausedResId;
	/**
	 * May be null; writeParcelable and readParcelable carry a null through as null.
	 */
	private AExpandedNotificationProperties expandedNotificationProperties;

	/**
	 * Private so outside code cannot build an instance that skips validation.
	 */
	@SuppressWarnings("unused")
	private TorrariaTrackParcel() {
	}

	/**
	 * Creates an TorrariaTrackParcel with the specified parameters. All
	 * parameters except trackName, trackAlbumName, artistName, trackAlbumId,
	 * albumArtSource, notificationIconResId, notificationIconPausedResId and
	 * expandedNotificationProperties are required.
	 *
	 * @param trackUrl
	 *            The url where the track audio is located.
	 * @param userId
	 *            The id of user to tie the play to.
	 * @param accountType
	 *            The account type (i.e. subscription recurring, etc).
	 * @param clientType
	 *            The client type (i.e. windows, etc).
	 * @param mediaType
	 *            The media play type (i.e. track, video, etc).
	 * @param itemId
	 *            The item id.
	 * @param format
	 *            The media format (i.e. FLAC, AACPLUS, etc).
	 * @param trackId
	 *            The track id for the Nap media. (i.e. tra.12345678)
	 * @param bitrate
	 *            The bitrate for this track.
	 * @param offline
	 *            Whether or not this stream is being played offline.
	 * @param notificationKey
	 *            A String to uniquely identify the playback in the notification area.
	 * @param trackName
	 *            The track name to show as metadata in the notification.
	 * @param trackAlbumName
	 *            The album name to show as metadata in the notification.
	 * @param artistName
	 *            The artist name to show as metadata in the notification.
	 * @param trackAlbumId
	 *            The album id to be associated with the playback for metering purposes.
	 * @param albumArtSource
	 *            The source of the album art shown in the notification.
	 * @param notificationIconResId
	 *            The resource ID for the small icon used in the notification area.
	 * @param notificationIconPausedResId
	 *            The resource ID for the small icon used in the notification area when the notification is in a paused state.
	 * @param expandedNotificationProperties
	 *            Describes what action buttons to show in an extended notification.
	 * @throws TrackParcelException
	 *             Thrown with a message describing the missing parameter.
	 */
	public TorrariaTrackParcel(String trackUrl, String userId,
			String accountType, String clientType, String mediaType,
			String itemId, String format, String trackId, int bitrate,
			boolean offline,
			String notificationKey,
			String trackName, String trackAlbumName, String artistName,
			String trackAlbumId, String albumArtSource, int notificationIconResId, int notificationIconPausedResId,
			AExpandedNotificationProperties expandedNotificationProperties)
			throws TrackParcelException {

		// Fields are assigned before validation, but a failed check throws, so the caller never
		// gets a half-valid instance.
		this.trackUrl = trackUrl;
		this.userId = userId;
		this.accountType = accountType;
		this.clientType = clientType;
		this.mediaType = mediaType;
		this.itemId = itemId;
		this.format = format;
		this.trackId = trackId;
		this.bitrate = bitrate;
		this.offline = offline;
		this.notificationKey = notificationKey;

		this.trackName = trackName;
		this.trackAlbumName = trackAlbumName;
		this.artistName = artistName;
		this.trackAlbumId = trackAlbumId;
		this.albumArtSource = albumArtSource;

		this.notificationIconResId = notificationIconResId;
		this.notificationIconPausedResId = notificationIconPausedResId;
		this.expandedNotificationProperties = expandedNotificationProperties;

		// Validate all required parameters.
		if (trackUrl == null || trackUrl.length() <= 0) {
			throw new TrackParcelException("trackUrl cannot be null.");
		}

		if (userId == null || userId.length() <= 0) {
			throw new TrackParcelException("userId cannot be null.");
		}

		if (accountType == null || accountType.length() <= 0) {
			throw new TrackParcelException("accountType cannot be null.");
		}

		if (clientType == null || clientType.length() <= 0) {
			throw new TrackParcelException("clientType cannot be null.");
		}

		if (mediaType == null || mediaType.length() <= 0) {
			throw new TrackParcelException("type cannot be null.");
		}

		if (itemId == null || itemId.length() <= 0) {
			throw new TrackParcelException("id cannot be null.");
		}

		if (format == null || format.length() <= 0) {
			throw new TrackParcelException("format cannot be null.");
		}

		if (trackId == null || trackId.length() <= 0) {
			throw new TrackParcelException("trackId cannot be null.");
		}

		// Only zero is rejected here.
		if (bitrate == 0) {
			throw new TrackParcelException("bitrate cannot be zero.");
		}

		// The key must be non-empty because it identifies this playback in the notification area.
		if (notificationKey == null || notificationKey.length() <= 0) {
			throw new TrackParcelException("notificationKey cannot be null.");
		}
	}

	public String getTrackUrl() {
		return this.trackUrl;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getAccountType() {
		return this.accountType;
	}

	public String getClientType() {
		return this.clientType;
	}

	/**
	 * Returns mediaType; the name follows the metering record's field, not this class's field.
	 */
	public String getType() {
		return this.mediaType;
	}

	/**
	 * Returns itemId under the shorter name used by the metering record.
	 */
	public String getId() {
		return this.itemId;
	}

	public String getFormat() {
		return this.format;
	}

	public String getTrackId() {
		return this.trackId;
	}

	public int getBitrate() {
		return this.bitrate;
	}

	public boolean isOffline() {
		return this.offline;
	}

	public String getNotificationKey() {
		return this.notificationKey;
	}

	public String getTrackName() {
		return this.trackName;
	}

	public String getTrackAlbumName() {
		return this.trackAlbumName;
	}

	public String getArtistName() {
		return this.artistName;
	}

	public String getTrackAlbumId() {
		return this.trackAlbumId;
	}

	public String getAlbumArtSource() {
		return this.albumArtSource;
	}

	public int getNotificationIconResId() {
		return this.notificationIconResId;
	}

	public int getNotificationIconPausedResId() {
		return this.notificationIconPausedResId;
	}

	public AExpandedNotificationProperties getExpandedNotificationProperties() {

		return this.expandedNotificationProperties;
	}

	/**
	 * Parcelable requires a public static field named exactly CREATOR; Android looks it up by
	 * name.
	 */
	public static final Parcelable.Creator<TorrariaTrackParcel> CREATOR = new Parcelable.Creator<TorrariaTrackParcel>() {
		public TorrariaTrackParcel createFromParcel(Parcel in) {

			return new TorrariaTrackParcel(in);
		}

		public TorrariaTrackParcel[] newArray(int size) {
			return new TorrariaTrackParcel[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
	 * changing both methods together. This path runs no validation, so optional fields can come
	 * back null.
	 */
	@SuppressWarnings("deprecation")
	private TorrariaTrackParcel(Parcel in) {

		trackUrl = in.readString();
		userId = in.readString();
		accountType = in.readString();
		clientType = in.readString();
		mediaType = in.readString();
		itemId = in.readString();
		format = in.readString();
		trackId = in.readString();
		bitrate = in.readInt();
		// Boolean.valueOf returns true only for "true", ignoring case. A null or any other string
		// gives false.
		offline = Boolean.valueOf(in.readString());
		notificationKey = in.readString();

		trackName = in.readString();
		trackAlbumName = in.readString();
		artistName = in.readString();
		trackAlbumId = in.readString();
		albumArtSource = in.readString();

		notificationIconResId = in.readInt();
		notificationIconPausedResId = in.readInt();
		// Uses the class's own loader because the default loader may not find app classes when
		// unparcelling.
		expandedNotificationProperties = in.readParcelable(AExpandedNotificationProperties.class.getClassLoader());
	}

	/**
	 * No file descriptors are written, so 0.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the wire format read by the Parcel constructor, so keep the two in step.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(trackUrl);
		out.writeString(userId);
		out.writeString(accountType);
		out.writeString(clientType);
		out.writeString(mediaType);
		out.writeString(itemId);
		out.writeString(format);
		out.writeString(trackId);
		out.writeInt(bitrate);
		// Written as a string, so the reader must use readString, not readInt or readByte.
		out.writeString(Boolean.valueOf(offline).toString());
		out.writeString(notificationKey);

		out.writeString(trackName);
		out.writeString(trackAlbumName);
		out.writeString(artistName);
		out.writeString(trackAlbumId);
		out.writeString(albumArtSource);

		out.writeInt(notificationIconResId);
		out.writeInt(notificationIconPausedResId);
		// Flags 0; no special write options are needed.
		out.writeParcelable(expandedNotificationProperties, 0);
	}

	/**
	 * Labels follow the getter names (type, id) rather than the field names. Expanded notification
	 * properties are not printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TorrariaTrackParcel; ");
		builder.append("trackUrl: ");
		builder.append(getTrackUrl());
		builder.append(", userId: ");
		builder.append(getUserId());
		builder.append(", accountType: ");
		builder.append(getAccountType());
		builder.append(", clientType: ");
		builder.append(getClientType());
		builder.append(", type: ");
		builder.append(getType());
		builder.append(", id: ");
		builder.append(getId());
		builder.append(", format: ");
		builder.append(getFormat());
		builder.append(", trackId: ");
		builder.append(getTrackId());
		builder.append(", bitrate: ");
		builder.append(getBitrate());
		builder.append(", offline: ");
		builder.append(isOffline());
		builder.append(", notificationKey: ");
		builder.append(getNotificationKey());

		builder.append(", trackName:");
		builder.append(getTrackName());
		builder.append(", trackAlbumName:");
		builder.append(getTrackAlbumName());
		builder.append(", artistName:");
		builder.append(getArtistName());
		builder.append(", albumId:");
		builder.append(getTrackAlbumId());
		builder.append(", mAlbumArtSource:");
		builder.append(getAlbumArtSource());

		builder.append(", mNotificationIconResId:");
		builder.append(notificationIconResId);
		builder.append(", mNotificationIconPausedResId:");
		builder.append(notificationIconPausedResId);

		return builder.toString();
	}
}
