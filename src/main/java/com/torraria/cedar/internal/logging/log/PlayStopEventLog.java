package com.torraria.cedar.internal.logging.log;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.internal.data.PlaybackLog;

public class PlayStopEventLog extends EventLog {
    public PlayStopEventLog(String userId, String tierCode, int duration, PlaybackLog playback, boolean offline, MeteringSource meteringSource) {
        // duration is stored in seconds
        super("playbackStop", userId, tierCode, playback, meteringSource);

        // Integer division truncates: 2999 ms is stored as 2, and 400 ms as the minimum of 1.
        setDuration(duration);
        this.offline = offline;
    }

    /**
     * Whole seconds come back as millis, so 2999 in gives 2000 out.
     */
    public int getDuration() {
        // millis
        return duration * 1000;
    }

    public void setDuration(int duration) {
        // millis to secs
        this.duration = duration / 1000;
        // For example 400 ms truncates to 0 and is raised to 1.
        if (this.duration < 1) {
            // value can't be 0
            this.duration = 1;
        }
    }

    @SerializedName("duration")
    private int duration;
    @SerializedName("offline")
    private boolean offline;
}
