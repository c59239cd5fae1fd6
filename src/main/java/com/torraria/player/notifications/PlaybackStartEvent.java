/*
 * Builds the JSON body of a playback start notification from one MeterRecord. The top level holds
 * type and userInfo with the three user fields. playback carries format, formatted start time,
 * trackId, bitrate and a nested source object. toJson and toString both build a new object from
 * the record on every call.
 */
package com.torraria.player.notifications;

import android.util.Log;

import com.torraria.player.PlayerModeManager;
import com.torraria.player.metering.MeterRecord;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * <p>
 * JSON body of a playback start notification.
 * </p>
 */
public class PlaybackStartEvent {
    private static final String TAG = PlaybackStartEvent.class.getName();

    private MeterRecord record;
    public PlaybackStartEvent(MeterRecord record) {
        this.record = record;
    }

    public JSONObject toJson() {
        return createJSONFromThis();
    }

    @Override
    public String toString() {
        return createJSONFromThis().toString();
    }

    private JSONObject createJSONFromThis() {
        JSONObject j = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject play = new JSONObject();
        JSONObject src = new JSONObject();
       
        // Formats the start time in the device's default time zone with milliseconds and a numeric
        // offset such as +0100.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            j.put("type", "playbackStart");

            user.put("userId", record.getUserId());
            user.put("accountType", record.getAccountType());
            user.put("clientType", record.getClientType());
            j.put("userInfo", user);

            // Playback object.
            play.put("format", record.getFormat());
            play.put("started", f.format(new Date(record.getStarted())));
            play.put("trackId", record.getTrackId()); 
            play.put("bitrate", record.getBitrate());

            // Playback object / source.
            src.put("type", record.getSourceType());
            src.put("id", record.getSourceId());
            String mode = PlayerModeManager.getInstance().getMode().key;
            // The mode key is left out of source when the player mode has no key.
            if (mode != null) {
                src.put("mode", mode);
            }

            play.put("source", src);
            j.put("playback", play);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create start event.", ex);
        }
        return j;
    }
}
