package com.torraria.cedar.internal.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.logging.log.EventLog;
import com.torraria.cedar.internal.logging.log.PlayStartEventLog;
import com.torraria.cedar.internal.logging.log.PlayStopEventLog;
import com.torraria.cedar.internal.storage.event.EventStorage;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.internal.TorrariaTrackPlayer;
import com.torraria.cedar.player.internal.data.PlaybackLog;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.session.internal.SessionStateListener;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class for making logging calls to the Torraria API.
 */
public class Logger {
    private SharedPreferences preferences;
    private TorrariaSessionManager sessionManager;
    private LoggingService loggingService;
    private EventStorage eventStorage;

    private PlaybackLog playbackLog;
    private MeteringSource meteringSource;
    private PlaybackDurationTimer durationTimer;

    public Logger(Context appContext, LoggingService loggingService, TorrariaSessionManager sessionManager, EventStorage eventStorage) {
        this.loggingService = loggingService;
        this.sessionManager = sessionManager;
        this.eventStorage = eventStorage;

        // Stop-event state lives in preferences, so an unsent stop event outlives the process and
        // is sent by the next constructor.
        preferences = appContext.getSharedPreferences("prefs_torraria", Context.MODE_PRIVATE);

        // Check if any unsent stop event exists, if so send it
        // now that we have created the necessary components
        if (isStopEventSaved()) {
            // Sent with its last saved duration, since this new instance has no timer yet.
            sendLogEvent(loadStopEvent());
            clearStopEvent();
        }

        // Send the saved stop event when the session gets closed
        sessionManager.addListener(new SessionStateListener() {
            @Override
            public void onSessionStateEntered(SessionState state) {
                if (state == SessionState.CLOSED && isStopEventSaved()) {
                    PlayStopEventLog stopEvent = loadStopEvent();
                    // After construction the saved flag is only set alongside creating
                    // durationTimer or after it exists, so it isn't null here.
                    stopEvent.setDuration(durationTimer.getDuration());
                    sendLogEvent(stopEvent);

                    // Clear the saved stop event
                    clearStopEvent();
                }
            }

            @Override
            public void onSessionStateExited(SessionState state) {

            }
        });
    }

    /**
     * Call on playback state.
     * @param player The player that changed state.
     * @param state The state change event that happened.
     */
    public void onPlaybackStateChanged(TorrariaTrackPlayer player, PlaybackState state) {
        // Nothing is logged without a valid session and a playback log set through setPlaybackLog.
        if (!isPlaybackLoggable(playbackLog)) {
            return;
        }

        // Every state change also retries events kept from earlier failed sends.
        sendPendingEvents();

        switch (state) {
            case PLAYING:
                // A playback is new when its log differs from the saved stop event's, so resuming
                // the same track sends no second start event.
                if (isNewPlayback(playbackLog)) {
                    String tierCode = sessionManager.getUser().getTierCode();

                    // Send a start event
                    PlayStartEventLog startEventLog = new PlayStartEventLog(
                            sessionManager.getUser().getId(),
                            tierCode,
                            playbackLog,
                            meteringSource);
                    sendLogEvent(startEventLog);

                    // Grab the track duration now while it's playing, we won't
                    // be able to get it once the playback is stopped
                    int trackDuration = player.getCurrentTrackDuration();

                    // Save a stop event before sending it, most likely the
                    // duration hasn't been determined yet, we will have to
                    // check and update it in the next playback event
                    PlayStopEventLog stopEventLog = new PlayStopEventLog(
                            sessionManager.getUser().getId(),
                            tierCode,
                            trackDuration,
                            playbackLog,
                            false,
                            meteringSource);
                    saveStopEvent(stopEventLog);

                    // Lastly, start tracking playback duration
                    durationTimer = new PlaybackDurationTimer(player);
                    durationTimer.start();
                } else {
                    if (!durationTimer.isPlaying()) {
                        // Our timer died, but we are still playing the same
                        // track, something else must have paused it, so we
                        // will need to re-acquire duration information again.
                        durationTimer.run();
                    }
                }
                break;
            case SEEKING: // Resync position before updating
                // Moving lastPosition to the new playhead keeps the seek jump out of the
                // accumulated duration. Before the first PLAYING there is no timer yet.
                if (durationTimer != null) {
                    durationTimer.recordPosition();
                }
                break;
            case PAUSED:
                // Pausing only saves the duration so far; the event is sent on stop, error,
                // complete or session close.
                if (isStopEventSaved()) {
                    PlayStopEventLog stopEventLog = loadStopEvent();
                    stopEventLog.setDuration(durationTimer.getDuration());
                    saveStopEvent(stopEventLog);
                }
                break;
            case STOPPED:
            case ERROR:
            case COMPLETE:
                if (isStopEventSaved()) {
                    PlayStopEventLog stopEventLog = loadStopEvent();
                    stopEventLog.setDuration(durationTimer.getDuration());
                    sendLogEvent(stopEventLog);
                    clearStopEvent();
                }
                break;
            default:
                break;
        }
    }

    private boolean isPlaybackLoggable(PlaybackLog playbackLog) {
        return sessionManager.isSessionValid() && playbackLog != null;
    }

    private boolean isNewPlayback(PlaybackLog playbackLog) {
        return !isStopEventSaved() || !playbackLog.equals(loadStopEvent().playbackLog);
    }

    public void sendPendingEvents() {
        for (EventLog e : eventStorage.loadEvents()) {
            sendLogEvent(e);
        }
    }

    private void sendLogEvent(EventLog eventLog) {
        new LogRequest(sessionManager, eventLog).execute();
    }

    public void setMeteringSource(MeteringSource meteringSource) {
        this.meteringSource = meteringSource;
    }

    public void setPlaybackLog(PlaybackLog playbackLog) {
        this.playbackLog = playbackLog;
    }

    private boolean isStopEventSaved() {
        return preferences.getBoolean("prefs_current_stop_event_saved", false);
    }

    private PlayStopEventLog loadStopEvent() {
        // The fallback values 192 and 1 apply only when a key is missing; saveStopEvent writes
        // every key read here.
        PlaybackLog playbackLog = new PlaybackLog(
                preferences.getString("prefs_current_stop_event_playbacklog_id", null),
                preferences.getString("prefs_current_stop_event_playbacklog_format", null),
                preferences.getInt("prefs_current_stop_event_playbacklog_bitrate", 192),
                preferences.getString("prefs_current_stop_event_playbacklog_started", null));

        return new PlayStopEventLog(
                preferences.getString("prefs_current_stop_event_userid", null),
                preferences.getString("prefs_current_stop_event_tiercode", null),
                preferences.getInt("prefs_current_stop_event_duration", 1),
                playbackLog,
                false,
                new MeteringSource(preferences.getString("prefs_current_stop_event_sourceid", null)));
    }

    private void saveStopEvent(PlayStopEventLog stopEvent) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("prefs_current_stop_event_type", stopEvent.type);
        editor.putString("prefs_current_stop_event_sourceid", stopEvent.sourceId);
        editor.putString("prefs_current_stop_event_tiercode", stopEvent.tierCode);
        editor.putString("prefs_current_stop_event_userid", stopEvent.userId);
        editor.putInt("prefs_current_stop_event_duration", stopEvent.getDuration());

        editor.putString("prefs_current_stop_event_playbacklog_id", stopEvent.playbackLog.id);
        editor.putString("prefs_current_stop_event_playbacklog_started", stopEvent.playbackLog.started);
        editor.putString("prefs_current_stop_event_playbacklog_format", stopEvent.playbackLog.format);
        editor.putInt("prefs_current_stop_event_playbacklog_bitrate", stopEvent.playbackLog.bitrate);

        // The flag goes in the same edit as the fields, so a set flag always comes with a full
        // event.
        editor.putBoolean("prefs_current_stop_event_saved", true);
        editor.apply();
    }

    /**
     * Only the flag is cleared; the old fields stay but are ignored until the next save overwrites
     * them.
     */
    private void clearStopEvent() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("prefs_current_stop_event_saved", false);
        editor.apply();
    }

    /**
     * Each event goes through AuthorizedRequest, so it waits for any pending refresh and is
     * replayed after a 401.
     */
    private class LogRequest extends AuthorizedRequest<Void> {
        private EventLog eventLog;

        public LogRequest(TorrariaSessionManager sessionManager, EventLog eventLog) {
            super(sessionManager);
            this.eventLog = eventLog;
        }

        @Override
        protected void onSessionValid() {
            loggingService.logEvent(eventLog, this);
        }

        @Override
        protected void onError(TorrariaError error, RetrofitError retrofitError) {
            // Keep the event in storage for a later retry
            eventStorage.saveEvent(eventLog);
        }

        @Override
        public void success(Void aVoid, Response response) {
            onEventLogged(aVoid, response);
        }

        public void onEventLogged(Void aVoid, Response response) {
            // Removes the event from storage once the server accepts it.
            eventStorage.removeEvent(eventLog);
        }
    }
}
