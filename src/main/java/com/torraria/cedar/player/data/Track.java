/*
 * Describes a playable track. Gson fills it from the SerializedName keys, and the track then
 * passes through playback, logging and parcel building. Identity rests on the id alone: equals and
 * hashCode ignore every other field, including the mutable liked state. So two Tracks with the
 * same id but different metadata are equal and share one hash bucket.
 */
package com.torraria.cedar.player.data;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.player.internal.context.ContentIdValidator;
import com.torraria.cedar.station.data.StationTrackLikedState;

import java.io.Serializable;
import java.util.List;

public class Track implements Serializable {
    @SerializedName("type") public final String type;
    @SerializedName("id") public final String id;
    @SerializedName("name") public final String name;
    @SerializedName("artistName") public final String artistName;
    @SerializedName("albumName") public final String albumName;
    @SerializedName("formats") public final List<Format> formats;
    @SerializedName("albumId") public final String albumId;
    @SerializedName("links") public final Links links;
    @SerializedName("previewURL") public final String previewURL;
    @SerializedName("playbackSeconds") public final int playbackSeconds;
    /**
     * The only mutable field. It is not set by the constructor, takes no part in equality and
     * stays null until it is set.
     */
    private StationTrackLikedState likedState;

    public Track(String type, String id, String name, String artistName, String albumName,
                 List<Format> formats, String albumId, Links links, String previewURL,
                 int playbackSeconds) {

        // An album id that fails the validator stops construction with IllegalArgumentException
        // before any field is assigned.
        if (!ContentIdValidator.isAlbumOrUnknownId(albumId)) {
            throw new IllegalArgumentException("Invalid container id");
        }

        this.type = type;
        this.id = id;
        this.name = name;
        this.artistName = artistName;
        this.albumName = albumName;
        this.formats = formats;
        this.albumId = albumId;
        this.links = links;
        this.previewURL = previewURL;
        this.playbackSeconds = playbackSeconds;
    }

    public StationTrackLikedState getStationTrackLikedState() {
        return likedState;
    }

    /**
     * Returns this so the call can be chained onto a construction.
     */
    public Track setStationTrackLikedState(StationTrackLikedState stationTrackLikedState) {
        this.likedState = stationTrackLikedState;
        return this;
    }

    @Override
    public String toString() {
        // Returns only the name; the id is not included.
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof Track)) {
            return false;
        }

        Track o = ((Track)other);

        return id.equals(o.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps the two consistent.
        return id.hashCode();
    }

    public static class Format {
        /**
         * PlaybackFormat.fromFormat reads this format, matching the name exactly and accepting
         * bitrates 320, 192 and 64.
         */
        @SerializedName("bitrate") public final int bitrate;
        @SerializedName("name") public final String name;

        public Format(int bitrate, String name) {
            this.bitrate = bitrate;
            this.name = name;
        }
    }

    public static class Links {
        /**
         * Each group pairs a list of related ids with an href, as read from the links object.
         */
        @SerializedName("artists") public final ActualLinks artists;
        @SerializedName("albums") public final ActualLinks albums;
        @SerializedName("genres") public final ActualLinks genres;
        @SerializedName("tags") public final ActualLinks tags;

        public Links(ActualLinks artists, ActualLinks albums, ActualLinks genres, ActualLinks tags) {
            this.artists = artists;
            this.albums = albums;
            this.genres = genres;
            this.tags = tags;
        }

        public static class ActualLinks {
            @SerializedName("ids") public final List<String> ids;
            @SerializedName("href") public final String href;

            public ActualLinks(List<String> ids, String href) {
                this.ids = ids;
                this.href = href;
            }
        }
    }
}
