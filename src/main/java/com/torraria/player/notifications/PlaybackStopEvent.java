/*
 * Builds the JSON body of a playback stop notification from one MeterRecord. It has the same shape
 * as the start event, plus a top-level duration in whole seconds and an offline flag inside
 * playback. Both toJson and toString rebuild the object from the record each time.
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
 * JSON body of a playback stop notification.
 * </p>
 */
public class PlaybackStopEvent {
    private static final String TAG = PlaybackStopEvent.class.getName();

    private MeterRecord record;

    public PlaybackStopEvent(MeterRecord record) {
        this.record = record;
    }

    public JSONObject toJson() {
        return buildJson();
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    private JSONObject buildJson() {
        JSONObject j = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject play = new JSONObject();
        JSONObject src = new JSONObject();
       
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            j.put("type", "playbackStop");

            user.put("userId", record.getUserId());
            user.put("accountType", record.getAccountType());
            user.put("clientType", record.getClientType());
            j.put("userInfo", user);

            // Durations under one second are reported as 1 second.
            if (record.getDuration() < 1000) {
                j.put("duration", 1);
            } else {
                j.put("duration", record.getDuration()/1000);
            }

            // Playback object / source.
            src.put("type", record.getSourceType());
            src.put("id", record.getSourceId());
            String mode = PlayerModeManager.getInstance().getMode().key;
            // As in the start event, source gets a mode key only when the player mode has one.
            if (mode != null) {
                src.put("mode", mode);
            }

            play.put("source", src);
            play.put("format", record.getFormat());
            play.put("started", f.format(new Date(record.getStarted())));
            play.put("trackId", record.getTrackId());
            play.put("bitrate", record.getBitrate());
            play.put("offline", record.isOffline());

            j.put("playback", play);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create stop event.", e);
        }
        return j;
    }
}
