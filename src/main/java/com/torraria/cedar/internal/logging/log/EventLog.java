/*
 * Base record for one metering event: each subclass fixes the type string, and Gson writes the
 * five public final fields under their serialized names.
 */
package com.torraria.cedar.internal.logging.log;

import com.google.gson.annotations.SerializedName;
import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.internal.data.PlaybackLog;

public abstract class EventLog {
    public EventLog(String type, String userId, String tierCode, PlaybackLog playback, MeteringSource meteringSource) {
        this.type = type;
        this.userId = userId;
        this.tierCode = tierCode;
        this.playbackLog = playback;
        // Only the source id is kept, not the MeteringSource object itself, and a null
        // meteringSource throws NullPointerException here.
        this.sourceId = meteringSource.getSourceId();
    }

    @SerializedName("type")
    public final String type;
    // Events data
    @SerializedName("userId")
    public final String userId;
    @SerializedName("tierCode")
    public final String tierCode;
    @SerializedName("playback")
    public final PlaybackLog playbackLog;
    @SerializedName("sourceId")
    public final String sourceId;
}
