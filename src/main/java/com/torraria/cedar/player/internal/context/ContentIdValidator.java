/*
 * Classifies content ids by case-insensitive prefix. Playlist ids start with "mp." or "pp.", album
 * ids start with "alb.", and the literal "unknown" in any case is grouped with albums.
 * isValidContentId accepts any of these.
 */
package com.torraria.cedar.player.internal.context;

import java.util.Arrays;
import java.util.List;

public class ContentIdValidator {
    private static final List<String> PLAYLIST_PREFIXES = Arrays.asList("mp.", "pp.");
    private static final List<String> ALBUM_PREFIXES = Arrays.asList("alb.");

    public static boolean isValidContentId(String value) {
        // The null check must come first, because isUnknown calls toLowerCase on the value without
        // checking it.
        return value != null && (isAlbumOrUnknownId(value) || isPlaylistId(value));
    }

    public static boolean isPlaylistId(String value) {
        return startsWithAny(value, PLAYLIST_PREFIXES);
    }

    public static boolean isAlbumOrUnknownId(String value) {
        return startsWithAny(value, ALBUM_PREFIXES) || isUnknown(value);
    }

    private static boolean startsWithAny(String value, List<String> prefixes) {
        if(value == null) return false;
        // Lowercasing the value lets "ALB.1" or "Mp.7" match the lowercase prefixes.
        String lowerValue = value.toLowerCase();
        for (final String prefix : prefixes) {
            if (lowerValue.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnknown(String value) {
        return value.toLowerCase().equals("unknown");
    }
}
