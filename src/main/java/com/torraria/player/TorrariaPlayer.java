package com.torraria.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torraria.player.effects.EqualizerManager;

import java.io.IOException;
import java.net.URI;

/**
 * A player for playing Torraria tracks (on-demand and terrestrial).
 */
@SuppressWarnings("WeakerAccess")
public class TorrariaPlayer extends AbstractPlayer {

    private final static String TAG = TorrariaPlayer.class.getName();

    // 1 idle, 2 preparing, 3 playing, 4 paused, 5 seeking, 6 error, 7 buffering
    private int state = 1;

    /**
     * Application context, so the player never holds a shorter-lived context.
     */
    private Context appContext;

    private MediaPlayer mediaPlayer;

    // tells us if the player should be auto-played once a seek completes
    private boolean playAfterSeek = true;

    // the TorrariaTrack that is about to be set to the player and start it
    private TorrariaTrackParcel currentTrack;
    // track id of the last played track
    private String currentTrackId;
    /**
     * The requested start offset. getPosition returns it until the track is prepared.
     */
    private int lastPosition;

    public TorrariaPlayer(Context appContext) {
        super(appContext.getApplicationContext());
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Plays track at the given offset position in milliseconds, even if another track is already
     * playing.
     */
    @Override
    public void play(TorrariaTrackParcel track, int lastPositionMilliSeconds) {
        super.play(track, lastPositionMilliSeconds);

        lastPosition = lastPositionMilliSeconds;

        // The preparing state is broadcast with the new track's id.
        notifyStateChange(2, track.getTrackId());

        currentTrack = track;
        currentTrackId = track.getTrackId();

        // The MediaPlayer and its listeners are created once. Later plays reuse it after a reset.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            mediaPlayer.reset();
        }
        // These failures are logged and broadcast as an error, so the state leaves preparing (2).
        try {
            try {
                mediaPlayer.setDataSource(track.getTrackUrl());
            } catch (IllegalStateException e2) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(track.getTrackUrl());
            }
            // Returns immediately. Playback starts in preparedListener.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // set data source
            Log.e(TAG, "IllegalArgumentException: " + e);
            notifyError(currentTrackId, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        } catch (IllegalStateException e) {
            // async prepare
            Log.e(TAG, "IllegalStateException: " + e);
            notifyError(currentTrackId, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        } catch (IOException e) {
            // set data source
            Log.e(TAG, "IOException: " + e);
            notifyError(currentTrackId, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Pauses or resumes the current track; terrestrial streams are stopped instead of paused.
     */
    public void togglePause() {
        boolean pausedState = false;

        // Acts only while playing, paused (4), preparing (2) or seeking (5). In other states
        // nothing happens.
        if (isPlaying() || getState() == 4 ||
                getState() == 2 || getState() == 5) {
            // stop terrestrial streams instead of pausing them
            if (currentTrack.getType().equalsIgnoreCase("TERRESTRIALSTATION")) {
                // Terrestrial streams are stopped and reported as ended, so resuming them needs a
                // new play().
                mediaPlayer.stop();
                pausedState = true;
                notifyStateChange(1, currentTrackId);

                super.onTrackEnded(mediaPlayer.getCurrentPosition());
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pausedState = true;
                    notifyStateChange(4, currentTrackId);
                } else {
                    // Starts when not playing, which also covers seeking. A preparing track is
                    // started by preparedListener, which accepts the playing state set here.
                    if (getState() != 2) {
                        mediaPlayer.start();
                    }
                    pausedState = false;
                    notifyStateChange(3, currentTrackId);
                }
                // onPaused is reported for both pause and resume.
                super.onPaused(mediaPlayer.getCurrentPosition());
            }

            // A seek still in progress finishes in the same play or pause state this toggle chose.
            playAfterSeek = !pausedState;
        }
    }

    @Override
    public void unpause() {
        super.unpause();

        // Also called by seekCompleteListener once a seek finishes.
        mediaPlayer.start();

        notifyStateChange(3, currentTrackId);
    }

    public void stop() {
        // getCurrentPosition and stop throw IllegalStateException before the player has a source,
        // for example if play() has not set it up yet. Before the first play() there is no player.
        try {
            // might be in an illegal state if play() just hasn't opened the player yet
            if (mediaPlayer != null) {
                super.onTrackEnded(mediaPlayer.getCurrentPosition());
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "MediaPlayer.stop() called in an illegal state.");
        }

        state = 1;
        notifyStateChange(1, currentTrackId);

        // Runs after the broadcast, so listeners still receive the stopped track's id.
        reset();
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    // seek to the millisecond location in the current track
    public void seek(int millisecondPositionToSeekTo, boolean playWhenFinished) {
        // While preparing, the target becomes the start offset that startAfterPrepare seeks to.
        if (state == 2) {
            lastPosition = millisecondPositionToSeekTo;
            return;
        }
        int durationMs = getDurationMillis();
        // Example: with a 180000 ms duration, 200000 becomes 180000 and -500 becomes 0. The
        // duration is 0 while idle or in error, so every seek clamps to 0 there.
        if (millisecondPositionToSeekTo > durationMs) {
            millisecondPositionToSeekTo = durationMs;
        } else if (millisecondPositionToSeekTo < 0) {
            millisecondPositionToSeekTo = 0;
        }

        // Receives the target and the position from before the seek.
        super.adjustOffset(millisecondPositionToSeekTo, getPosition(), getDurationMillis());

        this.playAfterSeek = playWhenFinished;

        // The seek state holds until seekCompleteListener sets playing (3) through unpause, or
        // paused (4).
        notifyStateChange(5, currentTrackId);
        Log.i(TAG, "seeking mCurrentState: " + state + ", mPlayAfterSeek: " + playAfterSeek);
        mediaPlayer.seekTo(millisecondPositionToSeekTo);

    }

    public int getDurationMillis() {
        // Duration and position are not read from MediaPlayer while idle, preparing or in error,
        // because it has no valid values in those states.
        if (state == 1 || state == 2 || state == 6) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    public int getPosition() {
        if (state == 1 || state == 2 || state == 6) {
            return lastPosition;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    public int getAudioStreamSessionId() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getAudioSessionId();
    }

    public TorrariaTrackParcel getTrackParcel() {
        return currentTrack;
    }

    public void duckAudio(boolean isDuck) {
        if (mediaPlayer != null) {
            // Ducking lowers both channels to 35% of full volume.
            mediaPlayer.setVolume(isDuck ? .35f : 1.0f, isDuck ? .35f : 1.0f);
        }
    }

    public void setAudioLevel(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    // clears the current track id, resets the player and the start position
    private void reset() {
        // Only the track id is cleared. currentTrack stays set.
        currentTrackId = null;

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }

        lastPosition = 0;
    }

    // starts the prepared track, seeking first if it should not start from the beginning
    private void startAfterPrepare(MediaPlayer player, TorrariaTrackParcel track, int durationMillis) {
        super.startReporting(track, durationMillis);
        // A non-zero offset seeks with playWhenFinished true. seekCompleteListener then calls
        // unpause, which starts the player again.
        if (lastPosition == 0) {
            player.start();
        } else {
            seek(lastPosition, true);
            player.start();
        }
    }

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.i(TAG, " Player is prepared and playing.");

            // Re-binds the equalizer to the new audio session on every prepare.
            if (mediaPlayer != null) {
                // Get our Equalizer object
                EqualizerManager.getInstance().onSessionChanged(mp.getAudioSessionId());
            }
            // If stop() or an error changed the state while preparing, the prepared track does not
            // start. The playing state is set before startAfterPrepare so that seek() reads the
            // real duration instead of clamping to 0.
            if (state == 2 || state == 3) {
                notifyStateChange(3, currentTrackId);
                startAfterPrepare(mp, currentTrack, getDurationMillis());
            }
        }
    };
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switch (what) {
            case MediaPlayer.MEDIA_ERROR_IO:
                // IO and timeout errors broadcast the error state but keep the player. Only a
                // server death resets it.
                notifyError(currentTrackId, what, extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                notifyError(currentTrackId, what, extra);
                notifyStateChange(1, currentTrackId);
                reset();
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                notifyError(currentTrackId, what, extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                // Unknown errors with these extra values are only logged, with no error broadcast
                // and no state change.
                if ((extra != -107) && (extra != Integer.MIN_VALUE)) {
                    notifyError(currentTrackId, what, extra);
                }
                Log.e(TAG, "Unknown media error: " + extra);
                break;
            default:
                break;
            }
            // Returning true keeps MediaPlayer from also calling onCompletion after an error.
            return true; // error handled
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Reports the final position before the player is reset.
            reportFinalPosition(mp.getCurrentPosition());

            notifyStateChange(1, currentTrackId);
            notifyPlaybackComplete();
            // The reset comes after both broadcasts, so they still carry the finished track id.
            reset();
        }
    };
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Buffering overwrites the state directly. The end of buffering sets playing (3),
                // or paused (4) if the player was paused.
                state = 7;
                notifyStateChange(state, currentTrackId);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                state = mp.isPlaying() ? 3 : 4;
                notifyStateChange(state, currentTrackId);
                break;
            default:
                break;
            }
            // Returning false reports the info as unhandled.
            return false;
        }
    };
    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // The position is reported before deciding whether to resume or stay paused.
            savePositionOnSeek(mp.getCurrentPosition());

            if (playAfterSeek) {
                unpause();
            } else {
                if (mp.isPlaying()) {
                    mp.pause();
                }
                state = 4;
                notifyStateChange(state, currentTrackId);
            }
        }
    };

    private void reportFinalPosition(int currentPosition) {
        super.finishReporting(currentPosition);
    }

    private void savePositionOnSeek(int currentPosition) {
        super.onResumed(currentPosition);
    }

    @Override
    public void play(URI trackLocation) {
        // URI playback is not supported and only logs.
        Log.e(TorrariaPlayer.class.getName(), "Local track playback is not supported.");
    }

    // inform the listeners that the player has updated
    private void notifyStateChange(int state, String trackId) {
        // Every broadcast first stores the state, so getState always reflects the last
        // notification.
        this.state = state;
        Intent intent = new Intent();
        intent.setAction("com.torraria.player.STATE_CHANGE");
        intent.putExtra("com.torraria.player.STATE_NAME", state);
        intent.putExtra("com.torraria.player.TRACK_ID", trackId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private void notifyError(String trackId, int what, int extra) {
        Intent intent = new Intent();
        // The error state (6) is stored before the broadcast. ERROR_INFO carries MediaPlayer's
        // extra code and ERROR_WHAT its what code.
        this.state = 6;
        intent.setAction("com.torraria.player.STATE_CHANGE");
        intent.putExtra("com.torraria.player.STATE_NAME", state);
        intent.putExtra("com.torraria.player.ERROR_INFO", extra);
        intent.putExtra("com.torraria.player.ERROR_WHAT", what);
        intent.putExtra("com.torraria.player.TRACK_ID", trackId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private void notifyPlaybackComplete() {
        Intent intent = new Intent();
        // Carries no track id. reset clears it right after this broadcast.
        intent.setAction("com.torraria.player.PLAYBACK_COMPLETE");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
