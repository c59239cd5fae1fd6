/*
 * Maps a track's advertised format to one of a fixed set of playback formats, with AAC_192 as the
 * default.
 */
package com.torraria.cedar.player;

import com.torraria.cedar.player.data.Track;

import java.util.Arrays;
import java.util.List;

public enum PlaybackFormat {
    AAC_320("AAC", 320),
    AAC_192("AAC", 192),
    AAC_PLUS_64("AAC PLUS", 64),
    UNKNOWN("", -1);

    private static final List<String> SUPPORTED_NAMES = Arrays.asList("AAC", "AAC PLUS");
    public final String name;
    public final int bitrate;

    PlaybackFormat(String name, int bitrate) {
        this.name = name;
        this.bitrate = bitrate;
    }

    public static PlaybackFormat fromFormat(Track.Format format) {
        // The name only decides whether a format is supported, and the bitrate alone picks the
        // constant. For example, Format(192, "AAC") gives AAC_192, and Format(128, "AAC") gives
        // UNKNOWN.
        if (!SUPPORTED_NAMES.contains(format.name)) {
            return UNKNOWN;
        }

        switch (format.bitrate) {
            case 320:
                return AAC_320;
            case 192:
                return AAC_192;
            case 64:
                return AAC_PLUS_64;
            default:
                return UNKNOWN;
        }
    }

    public static PlaybackFormat getDefault() {
        return AAC_192;
    }
}
