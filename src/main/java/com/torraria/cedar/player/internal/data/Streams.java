/*
 * Gson model for a list of streams. Each stream has a type, a URL and a format, and each format
 * has a type, a bitrate and a name. createSingle builds a one-item list from a URL and a
 * PlaybackFormat, which the sample fetcher uses for previews.
 */
package com.torraria.cedar.player.internal.data;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.player.PlaybackFormat;

import java.util.ArrayList;
import java.util.List;

public class Streams {
    @SerializedName("streams")
    public final List<Stream> streams;

    public Streams(List<Stream> streams) {
        this.streams = streams;
    }

    public static Streams createSingle(String url, PlaybackFormat format) {
        List<Streams.Stream> streams = new ArrayList<Streams.Stream>();
        // The single stream gets the fixed type "stream", and its format gets the fixed type
        // "format". Only the bitrate and name are copied from the PlaybackFormat.
        streams.add(new Streams.Stream("stream", Streams.Format.fromPlaybackFormat(format), url));

        return new Streams(streams);
    }

    public static class Stream {
         @SerializedName("type")
        public final String type;

        @SerializedName("format")
        public final Format format;

        @SerializedName("url")
        public final String url;

        public Stream(String type, Format format, String url) {
            this.type = type;
            this.format = format;
            this.url = url;
        }
    }

    public static class Format {
        @SerializedName("type")
        public final String type;

        @SerializedName("bitrate")
        public final int bitrate;

        @SerializedName("name")
        public final String name;

        public Format(String type, int bitrate, String name) {
            this.type = type;
            this.bitrate = bitrate;
            this.name = name;
        }

        public static Format fromPlaybackFormat(PlaybackFormat format)  {
            return new Format("format", format.bitrate, format.name);
        }
    }

}
