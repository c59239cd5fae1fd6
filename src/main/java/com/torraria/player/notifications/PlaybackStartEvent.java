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

    private MeterRecord mR;
    public PlaybackStartEvent(MeterRecord mR) {
        this.mR = mR;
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
       
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            j.put("type", "playbackStart");

            user.put("userId", mR.getUserId());
            user.put("accountType", mR.getAccountType());
            user.put("clientType", mR.getClientType());
            j.put("userInfo", user);

            // Playback object.
            play.put("format", mR.getFormat());
            play.put("started", f.format(new Date(mR.getStarted())));
            play.put("trackId", mR.getTrackId()); 
            play.put("bitrate", mR.getBitrate());

            // Playback object / source.
            src.put("type", mR.getSourceType());
            src.put("id", mR.getSourceId());
            String mode = PlayerModeManager.getInstance().getMode().key;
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
