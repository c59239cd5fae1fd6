/*
 * Handles NOTIFY_START intents by loading one stored meter row by trackId and start time. It posts
 * a start event for that row to the metering endpoint with Basic auth. For terrestrial station
 * playback only, it then deletes the row. The base class saves the intent's auth before this runs,
 * and isInt chooses both the URL and the credentials. Each intent gets one attempt; failures are
 * only logged, and intents with another action stop the service.
 */
package com.torraria.player.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torraria.player.PlayerModeManager;
import com.torraria.player.codec.Base64Encoder;
import com.torraria.player.metering.MeterRecord;
import com.torraria.player.metering.MeterStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * <p>
 * Sends the playback start notification for a stored meter record.
 * </p>
 */
public class StartNotificationService extends ANotificationService {
    private static final String TAG = StartNotificationService.class.getName();

    public StartNotificationService() {
        super(StartNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Has to run first, because it saves the auth from the extras that getBAValue reads below.
        super.onHandleIntent(intent);
        String action = intent != null ? intent.getAction() : null;
        // Debug mode only controls the verbose logging; the request is the same either way.
        boolean isThisSDKInDebugMode = PlayerModeManager.getInstance().isEnabled();
        
        if (isThisSDKInDebugMode) {
            Log.v(TAG, "Starting service..."); 
        }
        MeterRecord mR; 
        if (intent != null && action != null && action.equals("com.torraria.player.NOTIFY_START")) {
            Bundle b = intent.getExtras();
            String trackId = b.getString("com.torraria.player.TRACK_ID");
            // Bundle.getLong gives 0 when the key is missing, which then only matches a row
            // started at 0.
            long sT = b.getLong("com.torraria.player.NOTIFICATION_START_TIME");

            MeterStore mstor = new MeterStore(this);
            // Null when no row matches; PlaybackStartEvent then logs a failure and the body holds
            // only the type.
            mR = mstor.getRecord(trackId, sT);

            BasicHttpParams p = new BasicHttpParams();
            HttpConnectionParams.setSocketBufferSize(p, 2048);
            DefaultHttpClient hc = new DefaultHttpClient(p);
            BasicHttpContext ctxt = new BasicHttpContext();
            HttpPost post = new HttpPost(getUrl());
            post.addHeader("User-Agent", "Mozilla/5.0 (SmartScreens; U; Linux) Metro/AN1.0.0.0.1 0.0.0.1");
            post.addHeader("Content-Type", "application/json");
            // The credentials are encoded by Base64Encoder from their default-charset bytes and
            // padded with '=' to a multiple of four, for example "ab" becomes "YWI=".
            post.addHeader("Authorization", MessageFormat.format("Basic {0}", Base64Encoder.encodeString(getBAValue(this.getApplicationContext()))));
            
            StringEntity ent = null;
            String body = new PlaybackStartEvent(mR).toJson().toString();
            if (isThisSDKInDebugMode) {
                Log.v(TAG, "URL: " + getUrl());
                Log.v(TAG, body);
            }
            try {
                ent = new StringEntity(body);
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "Exception creating JSON body.");
            }
            post.setEntity(ent);
            try {
                HttpResponse response = hc.execute(post, ctxt);
                // Only 202 counts as success. Any other status is logged in debug mode and not
                // retried, and the row stays stored for the stop pass.
                if (response.getStatusLine().getStatusCode() == 202) {
                    if (isThisSDKInDebugMode) {
                        Log.v(TAG, "Start notification sent successfully.");
                    }
                } else {
                    if (isThisSDKInDebugMode) {
                        Log.v(TAG, "Start notification failed. Won't retry.");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException while sending start notificaiton: " + e);
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ClientProtocolException while sending start notificaiton: " + e);
            } catch (IOException e) {
                Log.e(TAG, "IOException while sending start notificaiton. URL: " + getUrl() + " " + e);
            }
            // A new client is made for each intent, and its connections are shut down after this
            // single request.
            hc.getConnectionManager().shutdown();
            
            // Terrestrial station rows are deleted right after the start attempt, whatever the
            // response was, so no stop notification is sent for them. The source type is compared
            // ignoring case.
            if (mR != null && mR.getSourceType() != null && mR.getSourceType().equalsIgnoreCase("TERRESTRIALSTATION")) {
                if (isThisSDKInDebugMode) {
                    Log.v(TAG, "Playback type is PLAYBACK_TYPE_SOURCE_TERRESTRIALSTATION, clearing meter data.");
                }
                mstor.delete(mR.getTrackId(), mR.getStarted());
            }
        } else {
            stopSelf();
        }
    }
    private String getUrl() {
        // isInt is true when the stored "/debug/serverEnv" setting is "Int"; that setting selects
        // the HTTP endpoint on port 8080, and anything else selects the HTTPS one.
        if (isInt()) {
            return "http://notify-int.metering.example:8080/notification/event/user/playbackStart";
        } else {
            return "https://auth.metering.example/notification/event/user/playbackStart";
        }
    }
}
