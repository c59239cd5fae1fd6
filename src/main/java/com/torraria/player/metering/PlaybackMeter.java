/*
 * Records one playback in MeterStore and starts the notification services. startMetering must come
 * first so that the row exists. stopMetering then rewrites that row's duration, keyed by the
 * record's trackId and start time. It then starts the stop service if the store holds any row with
 * a trackId. The notification auth is read from the record once, at construction, and every
 * service intent carries it.
 */
package com.torraria.player.metering;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torraria.player.notifications.StartNotificationService;
import com.torraria.player.notifications.StopNotificationService;

/**
 * <p>
 * Stores playback meter data and starts the notification services.
 * </p>
 */
public class PlaybackMeter {
    private static final String TAG = PlaybackMeter.class.getName();
    private Context c;
    private MeterRecord mr;
    private MeterStore mstor;
    private String auth;

    public PlaybackMeter(Context c, MeterRecord mr) {
        this.c = c;
        this.mr = mr;
        
        mstor = new MeterStore(c);
        // Read once here; a later change to the record's auth does not reach the intents.
        auth = mr.getNotificationAuth();
    }

    public void startMetering() {
        saveInitialRecord();
    }

    public void stopMetering(final int us) {
        updateDuration(us);
        sendStopNotification();
    }

    private void saveInitialRecord() {
        ContentValues v = new ContentValues();

        // playback.
        v.put("userId", mr.getUserId());
        v.put("accountType", mr.getAccountType());
        v.put("clientType", mr.getClientType());
        v.put("type", mr.getSourceType());
        v.put("id", mr.getSourceId());
        v.put("format", mr.getFormat());
        v.put("trackId", mr.getTrackId());
        v.put("bitrate", mr.getBitrate());
        // Saved as the text "true" or "false"; MeterStore turns it back into a boolean with
        // Boolean.valueOf.
        v.put("offline", String.valueOf(mr.isOffline()));
        v.put("started", mr.getStarted());
        v.put("duration", mr.getDuration());
        
        // Set to 1 on insert and switched to 0 by updateDuration.
        v.put("isInitialInsert", 1);
        mstor.insert(v);
    }

    public void updateDuration(final int us) {
        // A zero or negative value leaves the row as it was inserted, keeping the record's own
        // duration.
        if (us <= 0) return;
        ContentValues v = new ContentValues();
        v.put("duration", us);
        v.put("isInitialInsert", 0);
        // Only changes the row that saveInitialRecord wrote for this trackId and start time; if
        // that row is gone, nothing is updated.
        mstor.update(v, mr.getTrackId(), mr.getStarted());
    }

    public void sendStartNotification(final String tId, final long sT) {
        Intent i = new Intent(c.getApplicationContext(), StartNotificationService.class);
        Bundle b = new Bundle();
        b.putString("com.torraria.player.TRACK_ID", tId);
        b.putLong("com.torraria.player.NOTIFICATION_START_TIME", sT);
        b.putString("com.torraria.player.NOTIFICATION_AUTH", auth);
        i.putExtras(b);
        i.setAction("com.torraria.player.NOTIFY_START");
        c.getApplicationContext().startService(i);
    }

    private void sendStopNotification() {
        // Skips the service when no row has a trackId. The service sends every stored row, not
        // just this playback.
        if (mstor.hasRecords()) {
            Intent sI = new Intent(c.getApplicationContext(), StopNotificationService.class);
            sI.setAction("com.torraria.player.NOTIFY_STOP");
            Bundle b = new Bundle();
            b.putString("com.torraria.player.NOTIFICATION_AUTH", auth);
            sI.putExtras(b);
            c.getApplicationContext().startService(sI);
        }
    }
}
