/*
 * Records which track started playing, in which format and bitrate, and when, as a Gson-serialized
 * object. The two shorter constructors take the format name and bitrate from a stream, or stamp
 * the current time, and then delegate to the full constructor.
 */
package com.torraria.cedar.player.internal.data;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaybackLog {
    @SerializedName("id")
    public final String id;

    @SerializedName("started")
    public final String started;

    @SerializedName("format")
    public final String format;

    @SerializedName("bitrate")
    public final int bitrate;


    /**
     * Formats the start time as year-month-day, a literal T, hours, minutes, seconds and
     * milliseconds, then a numeric zone offset such as +0100, using the default time zone.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public PlaybackLog(String trackId, Streams.Stream stream) {
        this(trackId, stream.format.name, stream.format.bitrate);
    }

    public PlaybackLog(String id, String format, int bitrate) {
        this(id, format, bitrate, timestampFormat.format(new Date()));
    }

    public PlaybackLog(String id, String format, int bitrate, String started) {
        this.id = id;
        this.format = format;
        this.bitrate = bitrate;
        this.started = started;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof  PlaybackLog)) {
            return false;
        }

        PlaybackLog playbackLog = (PlaybackLog) other;


        // Two logs are equal when their id and start time match; format and bitrate are ignored. A
        // null id or started value on this side throws here.
        return this.id.equals(playbackLog.id) &&
                this.started.equals(playbackLog.started);
    }
}
