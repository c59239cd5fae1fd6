/*
 * Plays tracks through the engine's DefaultPlaybackPolicy. A play call records the track, switches
 * the playback context and fetches stream URLs in the chosen format. It then posts a parcel to the
 * engine on the main thread and runs a session validation. Engine broadcasts come back through
 * PlayerBroadcastReceiver to this class, which passes states and errors to the logger, and to any
 * registered listeners. Later callbacks and the validation task read the current track and
 * playback context, so each new play call changes what those callbacks see.
 */
package com.torraria.cedar.player.internal;

import android.content.Context;

import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.Util;
import com.torraria.cedar.internal.logging.Logger;
import com.torraria.cedar.player.PlaybackFormat;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.PlayerStateListener;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.context.AlbumPlaybackContext;
import com.torraria.cedar.player.internal.context.ContainerPlaybackContext;
import com.torraria.cedar.player.internal.context.PlaybackContext;
import com.torraria.cedar.player.internal.data.PlaybackLog;
import com.torraria.cedar.player.internal.data.Streams;
import com.torraria.cedar.player.internal.playbackfetcher.PlaybackFetcher;
import com.torraria.cedar.player.internal.playbackfetcher.PlaybackFetcherProvider;
import com.torraria.cedar.player.internal.playbacksessionvalidator.PlaybackSessionValidator;
import com.torraria.cedar.player.internal.playbacksessionvalidator.PlaybackSessionValidatorProvider;
import com.torraria.cedar.player.notification.AbstractNotificationProperties;
import com.torraria.cedar.player.notification.NotificationActionListener;
import com.torraria.player.DefaultPlaybackPolicy;
import com.torraria.player.TorrariaTrackParcel;
import com.torraria.player.TrackParcelException;
import com.torraria.player.effects.EqualizerManager;

import java.util.List;
import java.util.TimerTask;

/**
 * Wraps DefaultPlaybackPolicy. It also listens to its own broadcasts, so the logger sees every
 * state change and error.
 */
public final class TorrariaTrackPlayer implements Player, PlayerStateListener, PlaybackSessionValidator.ValidationCallback {
    private Logger logger;
    private Context context;
    private PlaybackSessionValidatorProvider validatorProvider;
    private PlaybackFetcherProvider fetcherProvider;
    private DefaultPlaybackPolicy engine;
    private NotificationBroadcastReceiver notificationReceiver;
    private PlayerBroadcastReceiver playerReceiver;
    /**
     * Starts as NONE, so switchContext always has an earlier context whose listener it can remove.
     */
    private PlaybackContext playbackContext = PlaybackContext.NONE;
    /**
     * Set as soon as play is called, before any stream is fetched, so it can name a track whose
     * playback never started.
     */
    private Track currentTrack;
    private AbstractNotificationProperties notificationProperties;
    /**
     * Read when each fetch begins, so a change does not affect a fetch that is already running.
     */
    private PlaybackFormat playbackFormat;


    // CONSTRUCTORS
    public TorrariaTrackPlayer(Context context, Logger logger,
                              PlaybackSessionValidatorProvider playbackSessionValidatorProvider,
                              PlaybackFetcherProvider playbackFetcherProvider) {
        this.logger = logger;
        this.context = context;
        this.validatorProvider = playbackSessionValidatorProvider;
        this.fetcherProvider = playbackFetcherProvider;
        engine = new DefaultPlaybackPolicy();
        engine.setMeteringEnabled(false);
        notificationReceiver = new NotificationBroadcastReceiver(context);
        playerReceiver = new PlayerBroadcastReceiver(context);
        // Added before any other listener, so for each event the logger is told before client
        // listeners are.
        playerReceiver.addListener(this);
        playbackFormat = PlaybackFormat.getDefault();
        EqualizerManager.init(context);
    }

    // Playback control methods
    @Override
    public void stop() {
        engine.stop(context);
    }

    @Override
    public void pause() {
        engine.pauseIfPlaying(context);
    }

    @Override
    public void resume() {
        engine.resumeIfPaused(context);
    }

    @Override
    public void togglePause() {
        engine.togglePause(context);
    }

    @Override
    public void seek(int positionInMs, boolean resumeNormalProgression) {
        engine.seek(context, positionInMs, resumeNormalProgression);
    }

    @Override
    public int getPlayheadPosition() {
        return engine.getPosition(context);
    }

    @Override
    public Track getCurrentTrack() {
        return currentTrack;
    }

    // Playback state properties
    @Override
    public int getCurrentTrackDuration() {
        return engine.getDuration(context);
    }

    @Override
    public PlaybackState getPlaybackState() {
        // Asks the engine on every call, so the answer can be ahead of the last broadcast state;
        // unmapped codes read as UNKNOWN.
        return PlaybackState.fromCode(engine.getState(context));
    }

    @Override
    public boolean isPlaying() {
        // LOADING, SEEKING and REBUFFERING all count as not playing.
        return getPlaybackState() == PlaybackState.PLAYING;
    }

    // Play Methods
    @Override
    public void play(Track track) {
        // Inside this method the local name context refers to the PlaybackContext and shadows the
        // Android Context field; the track's albumId becomes that context.
        PlaybackContext context = new AlbumPlaybackContext(track.albumId);
        startPlayback(track, context);
    }

    @Override
    public void play(Track track, String containerId) {
        PlaybackContext context = new ContainerPlaybackContext(containerId);
        startPlayback(track, context);
    }

    @Override
    public void setDesiredPlaybackFormat(PlaybackFormat format) {
        this.playbackFormat = format;
    }

    // INTERNAL PLAY TRACK METHODS
    public void playInContext(Track track, PlaybackContext playbackContext) {
        // Lets internal callers pass any PlaybackContext directly instead of the album or
        // container contexts that the public play methods build.
        startPlayback(track, playbackContext);
    }

    private void startPlayback(final Track track, PlaybackContext context) {
        // Recorded before the fetch, so getCurrentTrack and any pending validation task see the
        // new track straight away.
        this.currentTrack = track;
        switchContext(context);
        // Read after switchContext, so the logger gets the metering source of the new context.
        logger.setMeteringSource(this.playbackContext.getMeteringSource());

        PlaybackFetcher fetcher = fetcherProvider.getFetcher().setFormat(playbackFormat);
        final PlaybackSessionValidator validator = validatorProvider.getValidator();

        fetcher.fetch(track, new PlaybackFetcher.FetchCallback() {
            @Override
            public void onSuccess(List<Streams.Stream> streams) {
                // An empty stream list is reported as a PLAYBACK error and nothing is played.
                if (streams.isEmpty()) {
                    playerReceiver.notifyError(new TorrariaError(TorrariaError.Type.PLAYBACK));
                    return;
                }
                // Only the first stream is used, both for the playback log and for the media URL.
                logger.setPlaybackLog(new PlaybackLog(track.id, streams.get(0)));
                // This only posts the play request to the main thread. The validation task then
                // runs once, right away, on the callback's thread, so it can run before the engine
                // has started the track.
                playParcel(track, streams.get(0).url);
                (new PlaybackSessionValidationTask(validator, track.id)).run();
            }
            @Override
            public void onError(TorrariaError error) {
                // The error reaches listeners on the main thread, and reaches the logger through
                // this class's own onError.
                playerReceiver.notifyError(error);
            }
        });
    }

    private void playParcel(final Track track, final String mediaUrl) {
        // Engine calls run on the main thread. Inside this runnable, context is the Android
        // Context field.
        Util.mainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Ignore the request while a track is still loading
                if (getPlaybackState() == PlaybackState.LOADING) {
                    return;
                }

                TorrariaTrackParcel p = null;
                // If the parcel cannot be built, the engine is not called and a PLAYBACK error is
                // reported instead.
                try {
                    p = TorrariaTrackParcelBuilder.build(track, mediaUrl, notificationProperties);
                    engine.playFromPosition(context, p, 0);
                } catch (TrackParcelException e) {
                    playerReceiver.notifyError(new TorrariaError(TorrariaError.Type.PLAYBACK));
                }
            }
        });
    }

    // PLAYER USER NOTIFICATIONS
    @Override
    public void onStateChange(PlaybackState state) {
        // Every engine state reaches the logger here, because this object is a listener on
        // playerReceiver.
        logger.onPlaybackStateChanged(this, state);
    }

    @Override
    public void onError(TorrariaError error) {
        // The error detail is dropped; the logger only receives the ERROR state.
        logger.onPlaybackStateChanged(this, PlaybackState.ERROR);
    }

    @Override
    public void addStateListener(PlayerStateListener listener) {
        playerReceiver.addListener(listener);
    }

    @Override
    public void removeStateListener(PlayerStateListener listener) {
        playerReceiver.removeListener(listener);
    }

    @Override
    public void registerNotificationActionListener(NotificationActionListener listener) {
        // Replaces any earlier listener, and null installs the no-op listener.
        notificationReceiver.setListener(listener);
    }

    @Override
    public void setNotificationProperties(AbstractNotificationProperties properties) {
        // Used only when the next parcel is built in playParcel.
        this.notificationProperties = properties;
    }

    @Override
    public void enableDefaultAudioFocusChangeListener(boolean enable) {
        engine.setDefaultAudioFocus(enable);
    }

    // other context specific methods
    private void switchContext(PlaybackContext context) {
        // Contexts are compared by reference. play(track) and play(track, id) always build a new
        // object, so each of those calls swaps the listeners.
        if (playbackContext != context) {
            removeStateListener(playbackContext.getPlayerStateListener());
            addStateListener(context.getPlayerStateListener());
            // The old context's listener is removed before the new one is added, so the old
            // context stops receiving events once the switch is made.
            playbackContext = context;
        }
    }

    @Override
    public void onValidationFailed(TorrariaError error) {
        // Playback is stopped before listeners hear of the failure.
        stop();
        playerReceiver.notifyError(error);
    }

    // INNER CLASSES
    private class PlaybackSessionValidationTask extends TimerTask {
        PlaybackSessionValidator validator;
        String trackId;
        long intervalMs = 5 * 1000;

        public PlaybackSessionValidationTask(PlaybackSessionValidator validator, String trackId) {
            this.trackId = trackId;
            this.validator = validator;
        }

        @Override
        public void run() {
            // Skips validation when a later play call has replaced the current track since this
            // task was created.
            if (!trackId.equals(getCurrentTrack().id)) {
                return;
            }

            // Reads the current context's validation data when the task runs and passes this
            // player, so a failure comes back through onValidationFailed.
            this.validator.validate(trackId, playbackContext.getValidationContext(), TorrariaTrackPlayer.this);
        }
    }
}
