/*
 * Runs a scripted tour of the SDK from inside the Application. onCreate registers the SDK, makes
 * this object the player's state and notification listener, and opens a session; on success it
 * plays one track on demand. Each later step is chosen by counting PLAYING and PAUSED callbacks:
 * pause, seek, resume, then create and play a station, skip, and finally like and tune it. The
 * script advances only while those callbacks keep coming, and tuned and heardNext are the flags
 * ExampleRunner polls to see how far it got.
 */
package com.torraria.example;

import android.app.Application;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.Torraria;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.PlayerStateListener;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.notification.NotificationAction;
import com.torraria.cedar.player.notification.NotificationActionListener;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCallback;
import com.torraria.cedar.session.User;
import com.torraria.cedar.station.PreviewTracksChangeListener;
import com.torraria.cedar.station.StationPlayer;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;

import java.util.Arrays;

/**
 * A small app using the SDK: it plays a track on demand, pauses, seeks and resumes it, then plays a
 * station, skips, likes and tunes it. Each step follows what the player's listener hears.
 */
public class ExampleApp extends Application
        implements PlayerStateListener, NotificationActionListener, PreviewTracksChangeListener {

    // The stand-in's app key and one of its users' tokens.
    private static final String API_KEY = "stub-app-key";
    private static final String SECRET = "stub-app-secret";
    private static final AuthToken TOKEN = new AuthToken("tok-paying", "ref-paying", 3600);

    /**
     * Played once, from the session callback, as the first step of the script; it offers three
     * bitrates for the player to choose from.
     */
    private static final Track TRACK = new Track("track", "tra.1", "Morning Cedar", "The Pines", "Forest Hours",
            Arrays.asList(new Track.Format(64, "AAC PLUS"), new Track.Format(192, "AAC"), new Track.Format(320, "AAC")),
            "alb.100", null, "http://localhost:8080/previews/tra.1.m4a", 200);

    private Torraria torraria;
    private Player player;
    /**
     * Stays null until station creation succeeds; onStateChange and onNotificationAction use that
     * null to tell the on-demand phase from the station phase.
     */
    private StationPlayer station;
    /**
     * Counts PLAYING callbacks heard so far; each value from 1 to 4 picks one step in onPlaying,
     * and later values do nothing.
     */
    private int playing;
    /**
     * Counts PAUSED callbacks; only the values 1 and 2 have a step.
     */
    private int paused;
    /**
     * Set only after tune succeeds, so it also means the like before it succeeded.
     */
    private boolean tuned;
    private boolean heardNext;

    @Override
    public void onCreate() {
        super.onCreate();
        // register is accepted only once per process, so this must stay the app's only
        // registration.
        torraria = Torraria.register(this, API_KEY, SECRET);
        player = torraria.getPlayer();
        player.setNotificationProperties(new ExampleNotificationProperties());
        // Adding the listener before any play call means the first track's PLAYING is not missed,
        // and that first PLAYING starts the whole chain of steps.
        player.addStateListener(this);
        player.registerNotificationActionListener(this);

        torraria.getSessionManager().openSession(TOKEN, new SessionCallback() {
            @Override
            public void onSuccess() {
                User user = torraria.getSessionManager().getUser();
                print("session open: " + user.getId() + ", " + user.getSubscriptionState() + ", tier " + user.getTierCode());
                print("playing " + TRACK.name + " on demand");
                player.play(TRACK);
            }

            @Override
            public void onError(TorrariaError error) {
                print("session error: " + error.type);
            }
        });
    }

    @Override
    public void onStateChange(PlaybackState state) {
        // Once station is set, the reported name comes from the station player instead of the
        // plain player.
        Track current = station == null ? player.getCurrentTrack() : station.getCurrentTrack();
        // The playhead is in milliseconds and integer division truncates, so 61500 prints as 61 s.
        print("player: " + state + " (" + current.name + ", " + player.getPlayheadPosition() / 1000 + " s)");
        if (state == PlaybackState.PLAYING) {
            // Pre-increment makes the first PLAYING count 1, which matches the first case in
            // onPlaying.
            onPlaying(++playing);
        } else if (state == PlaybackState.PAUSED) {
            onPaused(++paused);
        }
    }

    /**
     * PLAYING count 1 pauses the on-demand track; 2, heard after the resume, creates the station;
     * 3, the station's own start, skips; 4, the track after the skip, likes and tunes. Counts 3
     * and 4 assume the station's playback reaches this listener through the same player.
     */
    private void onPlaying(int count) {
        if (count == 1) {
            player.pause();
        } else if (count == 2) {
            print("creating the station player for sas.cedar");
            torraria.createStationPlayer("sas.cedar", new StationPlayer.CreationCallback() {
                @Override
                public void onStationPlayerCreationSuccess(StationPlayer stationPlayer) {
                    station = stationPlayer;
                    // ExampleApp.this is needed because a bare this here would be the creation
                    // callback.
                    station.setPreviewTracksChangeListener(ExampleApp.this);
                    print("station now playing " + station.getCurrentTrack().name + ", next " + station.getPreviewTracks());
                    station.play();
                }

                @Override
                public void onStationPlayerCreationError(TorrariaError error) {
                    print("station error: " + error.type);
                }
            });
        } else if (count == 3) {
            station.skipForward();
            print("skipped forward, " + station.getNumberOfSkipsLeft() + " skips left");
        } else if (count == 4) {
            likeAndTune();
        }
    }

    /**
     * Count 1 follows the pause and seeks without resuming. Count 2 expects another PAUSED after
     * that seek and resumes, which brings PLAYING count 2. If the seek reports no PAUSED, the
     * script stops here.
     */
    private void onPaused(int count) {
        if (count == 1) {
            print("seeking to 60 s");
            player.seek(60000, false);
        } else if (count == 2) {
            player.resume();
        }
    }

    /**
     * The calls are chained: tune runs only after the like succeeds, and tuned is set only after
     * tune succeeds, so any error leaves tuned false.
     */
    private void likeAndTune() {
        station.setCurrentTrackLikedState(StationTrackLikedState.LIKED, new CompletionCallback() {
            @Override
            public void onSuccess() {
                print("liked " + station.getCurrentTrack().name + ": " + station.getCurrentTrackLikedState());
                station.tune(new StationTuningParams(30, 80), new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        StationTuningParams params = station.getStationTuningParams();
                        print("tuned: variety " + params.variety + ", popularity " + params.popularity);
                        tuned = true;
                    }

                    @Override
                    public void onError(TorrariaError error) {
                        print("tune error: " + error.type);
                    }
                });
            }

            @Override
            public void onError(TorrariaError error) {
                print("like error: " + error.type);
            }
        });
    }

    @Override
    public void onError(TorrariaError error) {
        print("player error: " + error.type);
    }

    @Override
    public void onPreviewTracksChanged() {
        // The null check keeps this a no-op until the station field is assigned.
        if (station != null) {
            print("station preview: " + station.getPreviewTracks());
        }
    }

    @Override
    public void onTrackLoadError(TorrariaError error) {
        print("station tracks error: " + error.type);
    }

    @Override
    public void onNotificationAction(NotificationAction action) {
        print("notification: " + action);
        // NEXT skips only once a station exists and still allows a skip; otherwise the action is
        // only printed.
        if (action == NotificationAction.NEXT && station != null && station.canSkipForward()) {
            heardNext = true;
            station.skipForward();
        }
    }

    public boolean isTuned() {
        return tuned;
    }

    public boolean heardNext() {
        return heardNext;
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }
}
