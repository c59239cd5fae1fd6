/*
 * Runs audio playback as a foreground service. onStartCommand turns intent commands into calls on
 * one TorrariaPlayer through ServiceHandler, and the player's state changes come back as local
 * broadcasts that playerStateReceiver uses to set up or end active playback. Active playback
 * covers the foreground notification, the lock screen RemoteControlClient, the headphone-unplug
 * receiver, the call-state listener and the audio focus listener, and endActivePlayback removes
 * each of them. The flags isAudioFocusPaused, isPhoneCallPaused and isNotificationPaused are
 * shared by these listeners and decide whether a pause keeps the notification and whether playback
 * resumes. Two static timers stop a paused player after 15 minutes and stop the service 45 seconds
 * after state 1. Album art is fetched on an executor and applied on the main thread.
 */
package com.torraria.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torraria.player.device.LameDevice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Service that handles playback. This is a foreground service and is responsible for handling playback, the OS
 * remote controls and ensuring that the device stays alive while the product is playing.
 */
public class TorrariaPlaybackService extends Service {

    /**
     * Used as the log tag and as the tag of both the wifi lock and the wake lock.
     */
    private static final String TAG = TorrariaPlaybackService.class.getName();
    /**
     * Static so that the static getPlayer can reach the player; each onCreate replaces it with a
     * handler for the newest service instance.
     */
    private static ServiceHandler mServiceHandler;
    /**
     * Its looper runs ServiceHandler.handleMessage, so only the delayed 3741 teardown runs here;
     * the command methods such as play are called directly on the caller's thread and are not
     * posted.
     */
    private static HandlerThread mWorkerThread;
    /**
     * Static and shared by every service instance, so pending checks outlive one instance; every
     * command clears it before anything new is posted.
     */
    private static Handler mServiceShutdownTimer = new Handler();
    /**
     * Holds at most the pending 15 minute stop check from startPauseTimer; most state changes and
     * every command clear it.
     */
    private static Handler mPauseTimer = new Handler();
    /**
     * The listeners pause, resume, stop and read state through this policy object instead of
     * calling mPlayer directly.
     */
    private PlaybackPolicy mHelper = new DefaultPlaybackPolicy();
    /**
     * This is set if we paused because audio focus was lost
     */
    private boolean isAudioFocusPaused;
    /**
     * This is set if we paused because a phone call came in
     */
    private boolean isPhoneCallPaused;
    /**
     * This is set if the notification is set to stay after playback was paused
     */
    private boolean isNotificationPaused;
    /**
     * playerStateReceiver is registered with LocalBroadcastManager for the service's whole life,
     * while audioNoisyReceiver is registered with the context only during active playback.
     */
    private BroadcastReceiver playerStateReceiver, audioNoisyReceiver;
    private PhoneStateListener phoneStateListener;

    /**
     * Kept as Object and cast at each use; null means no client or listener is currently
     * registered, which endActivePlayback restores.
     */
    private Object remoteControlClient, audioFocusChangeListener;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock partialWakeLock;

    /**
     * Created lazily on the first artwork load and kept for later tracks.
     */
    private Executor albumArtExecutor;
    /**
     * Copy of the last downloaded artwork, read by getRemoteView; startActivePlayback clears it so
     * a new track never shows the previous track's art.
     */
    private Bitmap albumArt;

    /**
     * When false, startActivePlayback requests no audio focus and registers no focus listener.
     */
    private boolean mUseDefaultAudioFocusChangeListener = true;
    /**
     * Pushed to the player on every start command, even when the intent omits the extra.
     */
    private boolean mMeteringEnabled = true;
    /**
     * The single player of this instance; other code reaches it through the static getPlayer.
     */
    private TorrariaPlayer mPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients drive the service only with startService intents and read
        // its state from local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mPlayer == null) {
            mPlayer = new TorrariaPlayer(getApplicationContext());
        }

        // The thread must be started before getLooper is called, since an unstarted HandlerThread
        // has no looper to hand out.
        mWorkerThread = new HandlerThread("TorrariaPlaybackServiceThread");
        mWorkerThread.start();
        mServiceHandler = new ServiceHandler(mWorkerThread.getLooper(), this);

        // A high performance wifi lock keeps the network up for streaming while the screen is off;
        // onDestroy releases it.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        wifiLock.acquire();

        // The partial wake lock keeps the CPU running during playback with the screen off, until
        // onDestroy releases it.
        partialWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        partialWakeLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torraria.player.STATE_CHANGE");

        // LocalBroadcastManager delivers on the main thread, so this receiver, the timers and the
        // artwork callback all change the pause flags on one thread.
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.torraria.player.STATE_CHANGE")) {
                    // Any new state cancels a teardown that state 1 scheduled less than a second
                    // earlier, so a quick follow-up state such as 2 is not undone.
                    mServiceHandler.removeMessages(3741);
                    // A missing extra yields -1, which matches no case, so only the pending
                    // teardown is cancelled.
                    switch (intent.getIntExtra("com.torraria.player.STATE_NAME", -1)) {
                        // State 1 clears both timers, arms the 45 second shutdown check and
                        // schedules endActivePlayback one second later on the worker thread.
                        case 1:
                            mPauseTimer.removeCallbacksAndMessages(null);
                            mServiceShutdownTimer.removeCallbacksAndMessages(null);

                            // Start our service shutdown check timer
                            startServiceShutdownTimer();

                            // Stop active notifications and lockscreen controls
                            mServiceHandler.sendEmptyMessageDelayed(3741, 1000);

                            aVRCPNotifyPlayStateChange();
                            break;
                        // Clearing both flags keeps a new track from inheriting a pause caused by
                        // an earlier call or focus loss, then the full active playback setup runs.
                        case 2:
                            mPauseTimer.removeCallbacksAndMessages(null);
                            isAudioFocusPaused = false;
                            isPhoneCallPaused = false;
                            startActivePlayback();
                            aVRCPNotifyMetadataChange();
                            break;
                        // Rebuilds the notification with the playing icon and updates the lock
                        // screen state, without repeating the full setup of state 2.
                        case 3:
                            mPauseTimer.removeCallbacksAndMessages(null);
                            isAudioFocusPaused = false;
                            isPhoneCallPaused = false;
                            startUpForegroundService(false, getPlayer().getTrackParcel());

                            if (remoteControlClient != null) {
                                ((RemoteControlClient) remoteControlClient)
                                        .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                            }

                            aVRCPNotifyPlayStateChange();
                            break;
                        // On state 4 the lock screen shows paused; the notification is kept only
                        // when the pause came from focus loss, a call or a notification button.
                        case 4:
                            if (remoteControlClient != null) {
                                ((RemoteControlClient) remoteControlClient)
                                        .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                            }

                            // Stops the foreground service by telling it to remove the notification.
                            if (!isAudioFocusPaused && !isPhoneCallPaused && !isNotificationPaused) {
                                stopForeground(true);
                                // Else it's paused due to losing audio focus or phone call, keep the notification
                            } else {
                                // Keeps the service in the foreground and switches the
                                // notification to the paused icon when the track supplies one.
                                startUpForegroundService(true, getPlayer().getTrackParcel());
                            }

                            // Arms the 15 minute check that stops the player if it is still in
                            // state 4 by then.
                            startPauseTimer();
                            aVRCPNotifyPlayStateChange();
                            break;
                        // State 6 cancels the pause timer and tears down at once, unlike state 1,
                        // which waits a second.
                        case 6:
                            mPauseTimer.removeCallbacksAndMessages(null);
                            endActivePlayback();
                            aVRCPNotifyMetadataChange();
                            break;
                    }
                }
            }
        };

        // Registers a copy of the filter, which accepts only the state change action.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerStateReceiver, new IntentFilter(filter));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With no extras there is no command to run, so the service stops itself.
        if (intent == null || intent.getExtras() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Bundle bundle = intent.getExtras();
        // Every branch below depends on this string; a command that matches none of them still
        // updates the settings and clears the timers.
        String command = bundle.getString("com.torraria.player.COMMAND");

        // A command sent without these extras, such as a notification button's, keeps the current
        // settings.
        mUseDefaultAudioFocusChangeListener = bundle.getBoolean("com.torraria.player.DEFAULT_AUDIO_FOCUS",
                mUseDefaultAudioFocusChangeListener);

        // Like the focus setting, a command without this extra keeps the previous value.
        mMeteringEnabled = bundle.getBoolean("com.torraria.player.METERING_ENABLED", mMeteringEnabled);

        mPlayer.toggleMeteringEnabled(mMeteringEnabled);

        // Reset on every command, so only a command carrying STAY_IN_FOREGROUND true, such as the
        // notification's play/pause button, keeps the notification on the next pause.
        isNotificationPaused = false;

        // If this extra is set and we are pausing the player, we won't remove the foreground notification
        if (bundle.containsKey("com.torraria.player.STAY_IN_FOREGROUND")) {
            isNotificationPaused = bundle.getBoolean("com.torraria.player.STAY_IN_FOREGROUND");
        }

        // Each command cancels both pending checks; the stop branch re-arms the shutdown check
        // right after.
        mPauseTimer.removeCallbacksAndMessages(null);
        mServiceShutdownTimer.removeCallbacksAndMessages(null);

        if (command.equals("play")) {
            TorrariaTrackParcel trackParcel = intent
                    .getParcelableExtra("com.torraria.player.TORRARIA_TRACK_PARCEL");
            int playFromPosition = intent.getIntExtra("com.torraria.player.PLAY_FROM_POSITION", 0);
            // A missing position extra starts the track from 0.
            mServiceHandler.play(trackParcel, playFromPosition);
        } else if (command.equals("toggle_pause")) {
            mServiceHandler.togglePause();
            // After toggling, local clients receive request 6 on the client request action.
            broadcastClientRequest(this, 6);
        } else if (command.equals("resume")) {
            mServiceHandler.unpause();
            broadcastClientRequest(this, 5);
        } else if (command.equals("seek")) {
            mServiceHandler.seek(bundle.getInt("com.torraria.player.POSITION"), bundle.getBoolean("com.torraria.player.PLAY_AFTER_SEEK"));
        } else if (command.equals("stop")) {
            // The shutdown check is armed before the player is stopped and clients receive request
            // 7.
            startServiceShutdownTimer();
            sendLocalBroadcastToClient(this, 7);
            mServiceHandler.stopPlayback();
        } else if (command.equals("next")) {
            // Next and previous are not handled here; they go to local clients as requests 1 and
            // 0, and the client picks and plays the track.
            sendLocalBroadcastToClient(this, 1);
        } else if (command.equals("previous")) {
            sendLocalBroadcastToClient(this, 0);
        } else if (command.equals("open_player")) {
            // Sent by the notification's content intent; forwarded to clients as request 2.
            sendLocalBroadcastToClient(this, 2);
        } else if (command.equals("lock_and_notification")) {
            TorrariaTrackParcel trackParcel = intent
                    .getParcelableExtra("com.torraria.player.TORRARIA_TRACK_PARCEL");
            mServiceHandler.getPlayer().getState();
            // Passing true takes transient audio focus before registering the lock screen controls
            // for the given track.
            startActiveNotificationAndLockScreen(trackParcel, true);
        }

        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Service is being destroyed
     */
    @Override
    public void onDestroy() {

        // The state receiver goes first so that no state broadcast can restart active playback
        // while the service is tearing down.
        if (playerStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerStateReceiver);
            playerStateReceiver = null;
        }
        endActivePlayback();
        // The static timers would otherwise run this destroyed service's checks later.
        mPauseTimer.removeCallbacksAndMessages(null);
        mServiceShutdownTimer.removeCallbacksAndMessages(null);
        if (mServiceHandler != null) {
            // Quitting the worker looper drops any pending 3741 teardown message, which
            // endActivePlayback above has already done.
            mServiceHandler.quitLooper();
        }
        // The player is released only after the worker thread is told to quit.
        if (getPlayer() != null) {
            getPlayer().release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Called on state 2; each listener is registered only if it is not already present, so
     * repeated state 2 broadcasts do not register twice.
     */
    private void startActivePlayback() {
        TorrariaTrackParcel currentTrack = getPlayer().getTrackParcel();
        if (currentTrack == null) {
            Log.i(TAG, "TorrariaTrackParcel was null. Not starting active playback service.");
            return;
        }

        // Cleared before the notification is built so getRemoteView shows no old artwork until the
        // new download finishes.
        albumArt = null;
        startUpForegroundService(false, currentTrack);

        // Add our broadcast receiver for if the user unplugs headphones
        if (audioNoisyReceiver == null) {
            // On unplug the player pauses, unless it was already paused by focus loss or a call;
            // then both flags are cleared, so a later focus gain or idle call state will not
            // resume sound through the speaker.
            audioNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isAudioFocusPaused && !isPhoneCallPaused) {
                        mHelper.pauseIfPlaying(context);
                    } else {
                        isAudioFocusPaused = false;
                        isPhoneCallPaused = false;
                    }
                }
            };

            // Registered on this service's context and removed in endActivePlayback.
            TorrariaPlaybackService.this.registerReceiver(audioNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        // Also listen for phone state change. Register the listener
        if (phoneStateListener == null) {
            // For example, a ringing call while in state 3 sets isPhoneCallPaused and pauses; the
            // idle state afterwards resumes only if focus is not also lost, then clears the flag.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Wrap this check in a variable so we can focus on the call state methods
                    int playerState = mHelper.getState(TorrariaPlaybackService.this);

                    // Only check for being paused by a phone call or will pause player next
                    if (!isPhoneCallPaused && playerState != 3 && playerState != 2) {
                        return;
                    }
                    switch (state) {
                        //if at least one call exists or the phone is ringing
                        //pause the MediaPlayer
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        // The flag is set before pausing so the resulting state 4 broadcast keeps
                        // the notification instead of removing it.
                        case TelephonyManager.CALL_STATE_RINGING:
                            isPhoneCallPaused = true;
                            mHelper.pauseIfPlaying(TorrariaPlaybackService.this);
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // Phone idle. Start playing.
                            if (!isAudioFocusPaused && isPhoneCallPaused) {
                                mHelper.resumeIfPaused(TorrariaPlaybackService.this);
                            }
                            isPhoneCallPaused = false;
                            break;
                    }
                }
            };
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

        AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

        // Add an OnAudioFocusChangeListener to listen for other apps playing music that might interrupt us. If the user
        // supplied their own listener, we won't be setting one
        if (audioFocusChangeListener == null && mUseDefaultAudioFocusChangeListener) {
            // Registered once per active playback session and abandoned in endActivePlayback.
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Wrap this check in a variable so we can focus on the audio focus changes
                    int playerState = mHelper.getState(TorrariaPlaybackService.this);

                    // Only check for being paused by an audio app or will pause player next
                    if (playerState != 3 && playerState != 2 && playerState != 4) {
                        return;
                    }

                    switch (focusChange) {
                        // A permanent loss stops the player rather than pausing it, and leaves the
                        // flags as they are.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost audio focus for a while, stop player completely.
                            mHelper.stop(TorrariaPlaybackService.this);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Transient loss, duck the volume
                            if (mHelper.getState(TorrariaPlaybackService.this) == 3
                                    && !isAudioFocusPaused) {
                                if (!isPhoneCallPaused) {
                                    duck(true);
                                }
                                isAudioFocusPaused = true;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // We got audio focus again, restore the volume if necessary
                            if (isAudioFocusPaused && !isPhoneCallPaused) {
                                duck(false);
                                isAudioFocusPaused = false;
                            }
                            break;
                    }
                }
            };

            // Requests permanent music focus with this listener; it is given up again in
            // endActivePlayback.
            am.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // The lock screen setup runs last, after every listener is in place.
        startActiveNotificationAndLockScreen(currentTrack, false);
    }

    // Lowers the volume if duck is true, restores it otherwise
    private void duck(boolean duck) {
        // The player does the actual volume change; this service only decides when.
        mPlayer.duckAudio(duck);
    }

    /**
     * Called with false from startActivePlayback and with true from the lock_and_notification
     * command; true takes transient, duckable focus with no listener before the controls are
     * registered.
     */
    public void startActiveNotificationAndLockScreen(final TorrariaTrackParcel currentTrack,
                                                     boolean giveUpAudioFocus) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // This is to allow us to be the active media button listener for
        // remote controls
        if (giveUpAudioFocus) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        ComponentName rec = new ComponentName(this, MediaButtonReceiver.class);
        // Makes MediaButtonReceiver the target of hardware media buttons; endActivePlayback
        // unregisters the same component.
        am.registerMediaButtonEventReceiver(rec);

        // Enabling lock screen support
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(rec);
        // The lock screen client sends its button presses to MediaButtonReceiver through this
        // broadcast.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

        // The client is reused across calls and built with the pending intent only the first time;
        // endActivePlayback nulls it so the next session builds a new one.
        if (remoteControlClient == null) {
            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        }

        int flags;

        // A TERRESTRIALSTATION track, matched ignoring case, gets stop and play buttons; any other
        // type gets next, previous and play/pause.
        if (currentTrack.getType().equalsIgnoreCase("TERRESTRIALSTATION")) {
            flags = RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        } else {
            flags = RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE;
        }

        ((RemoteControlClient) remoteControlClient).setTransportControlFlags(flags);
        ((RemoteControlClient) remoteControlClient).setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        // Registered on every call and unregistered once in endActivePlayback.
        am.registerRemoteControlClient((RemoteControlClient) remoteControlClient);

        // Passing true clears the earlier metadata, including old artwork, before the text fields
        // are set.
        RemoteControlClient.MetadataEditor editor = ((RemoteControlClient) remoteControlClient).editMetadata(true);

        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.getTrackName());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentTrack.getArtistName());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentTrack.getTrackAlbumName());

        // The text metadata is applied now; artwork follows later from the executor.
        editor.apply();

        // Artwork is loaded only when the track has an art source or an album id.
        if (currentTrack.getAlbumArtSource() != null || currentTrack.getTrackAlbumId() != null) {

            if (albumArtExecutor == null) {
                // A cached pool creates threads as needed and reuses idle ones, so each track's
                // download runs off the main thread.
                albumArtExecutor = Executors.newCachedThreadPool();
            }

            // Local cover path provided by the user, null if the cover is a web URL
            final String albumArtSource = !TextUtils.isEmpty(currentTrack.getAlbumArtSource())
                    && (currentTrack.getAlbumArtSource().contains("http://") || currentTrack.getAlbumArtSource()
                    .contains("https://")) ? null : currentTrack.getAlbumArtSource();

            // Generate the URL of the image server
            final String fallbackAlbumArtUrl = getImageServerUrl(currentTrack.getTrackAlbumId());

            // Cover provided by the user as a web URL, null otherwise
            final String externalAlbumArtSource = !TextUtils.isEmpty(currentTrack.getAlbumArtSource())
                    && (currentTrack.getAlbumArtSource().contains("http://") || currentTrack.getAlbumArtSource()
                    .contains("https://")) ? currentTrack.getAlbumArtSource() : null;

            albumArtExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    Bitmap iconBitmap = null;

                    // A local path is used only if the file exists; otherwise the cover is fetched
                    // from the network.
                    if (albumArtSource != null && new File(albumArtSource).exists()) {
                        iconBitmap = BitmapFactory.decodeFile(albumArtSource);

                    } else {
                        // If no local cover was set by the user, fetch it from the given URL or the image server
                        String fallbackUrl = null;
                        try {
                            HttpURLConnection urlConnection = null;
                            // A web URL from the track wins over the image server, and only the
                            // image server request carries the developer key header.
                            if (!TextUtils.isEmpty(externalAlbumArtSource)) {
                                fallbackUrl = externalAlbumArtSource;
                                urlConnection = (HttpURLConnection) new URL(externalAlbumArtSource).openConnection();
                            } else {
                                fallbackUrl = fallbackAlbumArtUrl != null ? fallbackAlbumArtUrl : getImageServerUrl(TorrariaPlaybackService
                                        .getPlayer().getTrackParcel().getTrackAlbumId());
                                urlConnection = (HttpURLConnection) new URL(fallbackAlbumArtUrl).openConnection();
                                urlConnection.setRequestProperty("x-rds-devkey", "YOUR_DEV_KEY");
                            }
                            urlConnection.connect();
                            // Only a 200 response is decoded. Any other response, or an
                            // IOException, leaves iconBitmap null, so no artwork is set.
                            if (urlConnection.getResponseCode() == 200 && (fallbackAlbumArtUrl.equals(fallbackUrl)
                                    || externalAlbumArtSource.equals(fallbackUrl))) {
                                // decodeStream returns null when the body is not a decodable
                                // image, which also leaves the notification without artwork.
                                InputStream icon = new BufferedInputStream(urlConnection.getInputStream());
                                iconBitmap = BitmapFactory.decodeStream(icon);
                            }
                            urlConnection.disconnect();
                        } catch (IOException | NullPointerException e) {
                        }
                    }

                    // The download runs on an executor thread; the artwork is applied on the main
                    // thread, like the state changes. It goes to the lock screen client, and the
                    // notification is rebuilt so getRemoteView can pick up albumArt, unless
                    // playback has ended meanwhile.
                    if (iconBitmap == null) {
                        return;
                    }
                    // A final copy so the runnable posted to the main thread can read it.
                    final Bitmap downloaded = iconBitmap;
                    // remoteControlClient and albumArt are only touched on the main thread, the
                    // same thread as the state receiver.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (remoteControlClient != null) {
                                RemoteControlClient.MetadataEditor editor = ((RemoteControlClient) remoteControlClient)
                                        .editMetadata(false);

                                // The lock screen and the notification each receive their own
                                // immutable copy of the download.
                                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                        copyBitmap(downloaded));
                                editor.apply();
                                albumArt = copyBitmap(downloaded);
                                // Rebuilds the notification with the playing icon so getRemoteView
                                // places the new artwork.
                                startUpForegroundService(false, currentTrack);
                            }
                        }
                    });
                }

                // Copies into an immutable bitmap, using ARGB_8888 when getConfig returns null, as
                // it does for some formats.
                private Bitmap copyBitmap(Bitmap iconBitmap) {
                    if (iconBitmap.getConfig() == null) {
                        return iconBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } else {
                        return iconBitmap.copy(iconBitmap.getConfig(), false);
                    }
                }
            });
        }
    }

    private String getImageServerUrl(String trackAlbumId) {
        // An album id of 42 gives a path ending in /albums/42/images/500x500.jpg, and a null id
        // puts the text null in the path.
        return "http://imageserver.example/imageserver/v2/albums/" + trackAlbumId + "/images/500x500.jpg";
    }

    /**
     * Runs on the worker thread through message 3741 and on the main thread for state 6 and
     * onDestroy; each resource is nulled after release, so a second call skips what is already
     * gone.
     */
    private void endActivePlayback() {
        // Leaves the foreground and removes the notification before the listeners are released.
        stopForeground(true);

        if (audioNoisyReceiver != null) {
            this.unregisterReceiver(audioNoisyReceiver);
            audioNoisyReceiver = null;
        }

        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (remoteControlClient != null) {
            am.unregisterRemoteControlClient((RemoteControlClient) remoteControlClient);
            remoteControlClient = null;
        }

        if (audioFocusChangeListener != null) {
            am.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioFocusChangeListener);
            audioFocusChangeListener = null;
        }

        // Unregistered unconditionally, matching the registration in
        // startActiveNotificationAndLockScreen.
        am.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
    }

    /**
     * Method that starts the new service in the foreground and adds a notification.
     *
     * @param currentTrack The current track to create the notification for.
     */
    private void startUpForegroundService(boolean paused, TorrariaTrackParcel currentTrack) {
        // Ensure we have a track to use
        if (currentTrack == null) {
            // A null track builds no notification and leaves the foreground state unchanged.
            Log.i(TAG, "TorrariaTrackParcel was null. Not starting foreground service.");
            return;
        }

        int resId = currentTrack.getNotificationIconResId();
        int resIdPaused = currentTrack.getNotificationIconPausedResId();

        // With paused true and a paused icon id of 0, the playing icon is used; with false, the
        // paused id is ignored.
        resId = paused && resIdPaused != 0 ? resIdPaused : resId;

        // An icon id of 0 means no notification is built and startForeground is not called.
        if (resId != 0) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setSmallIcon(resId);
            // When is 0, so the notification shows no time.
            notificationBuilder.setWhen(0);

            Intent notificationIntent = new Intent(this, TorrariaPlaybackService.class);
            notificationIntent.putExtra("com.torraria.player.COMMAND", "open_player");

            // Request code 5 keeps this PendingIntent apart from codes 1 to 4 in getRemoteView,
            // and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent pendingIntent = PendingIntent.getService(this, 5, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification;
            // The custom layouts are used only when the track supplies them and the device is not
            // in the lameDevices list; otherwise a plain title and artist notification is built.
            if (currentTrack.getExpandedNotificationProperties() != null && !isLameDevice()) {
                notification = notificationBuilder.build();
                notification.contentView = getRemoteView(this, resId, currentTrack, currentTrack
                        .getExpandedNotificationProperties().getLayoutId());
                // bigContentView exists from API 16, so older versions get only the collapsed
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.bigContentView = getRemoteView(this, resId, currentTrack, currentTrack
                            .getExpandedNotificationProperties().getExpandedLayoutId());
                }
            } else {
                notificationBuilder.setContentTitle(currentTrack.getTrackName());
                notificationBuilder.setContentText(currentTrack.getArtistName());
                notification = notificationBuilder.build();
            }

            // The same id on every call replaces the existing notification instead of adding
            // another.
            startForeground(748034, notification);

        }
    }

    /**
     * Builds one notification layout from the track's view and drawable ids; every button starts
     * this service with a command intent.
     */
    private RemoteViews getRemoteView(Context context, int resId, TorrariaTrackParcel currentTrack, int layout) {
        RemoteViews remoteView = new RemoteViews(this.getPackageName(), layout);

        Intent prevIntent = new Intent(context, TorrariaPlaybackService.class);
        prevIntent.putExtra("com.torraria.player.COMMAND", "previous");

        Intent nextIntent = new Intent(context, TorrariaPlaybackService.class);
        nextIntent.putExtra("com.torraria.player.COMMAND", "next");

        Intent playPauseIntent = new Intent(context, TorrariaPlaybackService.class);
        playPauseIntent.putExtra("com.torraria.player.COMMAND", "toggle_pause");
        // The notification's play/pause command keeps the notification when it pauses, through
        // isNotificationPaused.
        playPauseIntent.putExtra("com.torraria.player.STAY_IN_FOREGROUND", true);

        Intent closeIntent = new Intent(context, TorrariaPlaybackService.class);
        closeIntent.putExtra("com.torraria.player.COMMAND", "stop");

        // Intents that differ only in extras count as the same PendingIntent, so each button needs
        // its own request code, 1 to 4, to keep its own command.
        PendingIntent previous = PendingIntent.getService(context, 2, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playPause = PendingIntent.getService(context, 1, playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent next = PendingIntent.getService(context, 3, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent close = PendingIntent.getService(context, 4, closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int closeButtonId = currentTrack.getExpandedNotificationProperties().getButtonCloseViewId();
        int prevButtonId = currentTrack.getExpandedNotificationProperties().getButtonPreviousViewId();
        int playPauseButtonId = currentTrack.getExpandedNotificationProperties().getButtonPlayPauseViewId();
        int nextButtonId = currentTrack.getExpandedNotificationProperties().getButtonNextViewId();

        remoteView.setTextViewText(currentTrack.getExpandedNotificationProperties().getTrackNameTextViewId(), currentTrack.getTrackName());
        remoteView.setTextViewText(currentTrack.getExpandedNotificationProperties().getArtistNameTextViewId(), currentTrack.getArtistName());
        remoteView.setTextViewText(currentTrack.getExpandedNotificationProperties().getAlbumNameTextViewId(), currentTrack.getTrackAlbumName());
        // albumArt stays null until a download finishes, so the first build has no image.
        if (albumArt != null) {
            remoteView.setImageViewBitmap(currentTrack.getExpandedNotificationProperties().getImageViewId(), albumArt);
        }

        remoteView.setImageViewResource(prevButtonId, currentTrack.getExpandedNotificationProperties().getDrawablePreviousId());
        remoteView.setOnClickPendingIntent(prevButtonId, previous);

        // In state 4 the button shows play and toggles pause; otherwise it shows pause, and for a
        // TERRESTRIALSTATION it sends stop instead of toggling.
        if (getPlayer().getState() == 4) {
            remoteView.setImageViewResource(playPauseButtonId, currentTrack.getExpandedNotificationProperties().getDrawablePlayId());
            remoteView.setOnClickPendingIntent(playPauseButtonId, playPause);
        } else {
            remoteView.setImageViewResource(playPauseButtonId, currentTrack.getExpandedNotificationProperties().getDrawablePauseId());

            if (currentTrack.getType().equalsIgnoreCase("TERRESTRIALSTATION")) {
                remoteView.setOnClickPendingIntent(playPauseButtonId, close);
            } else {
                remoteView.setOnClickPendingIntent(playPauseButtonId, playPause);
            }
        }


        // The previous button is always made visible, even for station tracks.
        remoteView.setViewVisibility(prevButtonId, View.VISIBLE);

        remoteView.setImageViewResource(nextButtonId, currentTrack.getExpandedNotificationProperties().getDrawableNextId());
        remoteView.setOnClickPendingIntent(nextButtonId, next);

        remoteView.setImageViewResource(closeButtonId, currentTrack.getExpandedNotificationProperties().getDrawableCloseId());
        remoteView.setOnClickPendingIntent(closeButtonId, close);

        return remoteView;
    }

    /**
     * Returns null before the first onCreate; after that it returns the player of the service that
     * created the newest handler.
     */
    public static TorrariaPlayer getPlayer() {
        // If we get null here, that's a big problem
        if (mServiceHandler == null) {
            return null;
        }

        return mServiceHandler.getPlayer();
    }

    /**
     * The weak reference keeps this static handler from holding a destroyed service in memory.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<TorrariaPlaybackService> serviceRef;

        public ServiceHandler(Looper looper, TorrariaPlaybackService service) {
            super(looper);
            serviceRef = new WeakReference<TorrariaPlaybackService>(service);
        }

        public TorrariaPlayer getPlayer() {
            return serviceRef.get().mPlayer;
        }

        @Override
        public void handleMessage(Message message) {
            // Only message 3741 is handled; any other message is ignored.
            switch (message.what) {
                case 3741:
                    // State 1 schedules this teardown one second ahead, and any later state
                    // broadcast cancels it first.
                    serviceRef.get().endActivePlayback();
                    return;
            }
        }

        /**
         * Stops playback
         */
        public void stopPlayback() {
            // The command wrappers catch every exception and log it.
            try {
                // A thrown exception is logged and does not reach onStartCommand.
                serviceRef.get().mPlayer.stop();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to stop", e);
            }
        }

        /**
         * Toggle pause based on state
         */
        public void togglePause() {
            try {
                serviceRef.get().mPlayer.togglePause();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to toggle pause", e);
            }
        }

        /**
         * Unpauses the player
         */
        public void unpause() {
            try {
                serviceRef.get().mPlayer.unpause();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to unpause", e);
            }
        }

        /**
         * Seeks to the provided position
         */
        public void seek(int position, boolean playAfterSeek) {
            try {
                serviceRef.get().mPlayer.seek(position, playAfterSeek);
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to seek", e);
            }
        }

        /**
         * Plays the given track from the provided position.
         *
         * @param trackParcel  The track to play.
         * @param playFromPosition Where the track should start playing from, 0 if you want it to start from the
         *                         beginning.
         */
        public void play(TorrariaTrackParcel trackParcel, int playFromPosition) {
            try {
                // A current track in state 3 or 4 is stopped before the new track is played.
                int state = serviceRef.get().mPlayer.getState();
                if (state == 3 || state == 4) {
                    serviceRef.get().mPlayer.stop();
                }

                serviceRef.get().mPlayer.play(trackParcel, playFromPosition);
            } catch (Exception e) {
                // Unlike the other wrappers, the trace goes to standard error rather than into the
                // log call.
                Log.e(TAG, "Exception trying to play: ");
                e.printStackTrace();
            }
        }

        public void quitLooper() {
            // Quits only while the worker thread is still alive.
            if (getLooper().getThread().isAlive()) {
                getLooper().quit();
            }
        }
    }

    /**
     * After 15 * 60 * 1000 = 900000 ms the player is stopped if it is still in state 4; any other
     * state leaves it alone.
     */
    private void startPauseTimer() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                switch (getPlayer().getState()) {
                    case 4:
                        getPlayer().stop();
                        break;
                }
            }
        };

        // The runnable is posted on the static timer, so any command or a later state clears it.
        mPauseTimer.postDelayed(runnable, 15 * 60 * 1000);
    }

    /**
     * Stops the service if the player is still in its initial state after a delay.
     */
    private void startServiceShutdownTimer() {
        // After 45000 ms the service stops itself only if the player is still in state 1; any
        // other state keeps it running.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                switch (getPlayer().getState()) {
                    case 1:
                        stopSelf();
                        break;
                }
            }
        };

        mServiceShutdownTimer.postDelayed(runnable, 45000L);
    }

    private void sendLocalBroadcastToClient(Context context, int message) {
        // Clients tell requests apart by the integer REQUEST extra, such as 0 for previous and 1
        // for next.
        Intent stateIntent = new Intent("com.torraria.player.CLIENT_REQUEST");
        stateIntent.putExtra("com.torraria.player.REQUEST", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
    }

    /**
     * Sent on state 1, 3 and 4 changes with the playing flag and current position.
     */
    private void aVRCPNotifyPlayStateChange() {
        aVRCPChangeBroadcast("com.android.music.playstatechanged");
    }

    /**
     * Sent on state 2 and 6, when the track starts or playback ends.
     */
    private void aVRCPNotifyMetadataChange() {
        aVRCPChangeBroadcast("com.android.music.metachanged");
    }

    private void aVRCPChangeBroadcast(String action) {
        Intent intent = new Intent(action);
        // The player's audio session id goes out as a long under the key id.
        intent.putExtra("id", (long) mPlayer.getAudioStreamSessionId());
        if (mPlayer.getTrackParcel() != null) {
            intent.putExtra("artist", mPlayer.getTrackParcel().getArtistName());
            intent.putExtra("album", mPlayer.getTrackParcel().getTrackAlbumName());
            intent.putExtra("track", mPlayer.getTrackParcel().getTrackName());
        } else {
            // With no track, empty strings keep every key present for receivers.
            intent.putExtra("artist", "");
            intent.putExtra("album", "");
            intent.putExtra("track", "");
        }
        intent.putExtra("playing", mPlayer.isPlaying()); // is it playing?
        // The list size is always reported as 1.
        intent.putExtra("ListSize", 1);
        intent.putExtra("duration", mPlayer.getDurationMillis());
        intent.putExtra("position", mPlayer.getPosition());
        intent.putExtra("scrobbling_source", getPackageName()); // showing simple package name
        // Sent with sendBroadcast rather than LocalBroadcastManager, so receivers outside this app
        // get it.
        sendBroadcast(intent);
    }

    /**
     * Builds the same client request intent as sendLocalBroadcastToClient, but as a static method.
     */
    private static void broadcastClientRequest(Context context, int message) {
        Intent stateIntent = new Intent("com.torraria.player.CLIENT_REQUEST");
        stateIntent.putExtra("com.torraria.player.REQUEST", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
    }

    /**
     * Returns true on the first entry that equals the current device; such devices get the plain
     * notification in startUpForegroundService.
     */
    private static boolean isLameDevice() {
        LameDevice currentDevice = LameDevice.getCurrentDevice();

        for (LameDevice lameDevice : lameDevices) {
            if (lameDevice.equals(currentDevice)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each entry is built from one or two strings, and matching is left to LameDevice.equals.
     */
    private static LameDevice[] lameDevices = new LameDevice[]{new LameDevice("ZTE", ".*"),new LameDevice("DG800"),
            new LameDevice("LGL34C"), new LameDevice("N9515"), new LameDevice("MP118\\+"), new LameDevice("G3")};
}
