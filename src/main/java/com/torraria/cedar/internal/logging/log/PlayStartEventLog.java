/*
 * Event for the start of playback: it adds no fields, only fixes the EventLog type to
 * "playbackStart" and passes the other values through unchanged.
 */
package com.torraria.cedar.internal.logging.log;

import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.internal.data.PlaybackLog;

public class PlayStartEventLog extends EventLog {
    public PlayStartEventLog(String userId, String tierCode, PlaybackLog playback, MeteringSource meteringSource) {
        super("playbackStart", userId, tierCode, playback, meteringSource);
    }
}
