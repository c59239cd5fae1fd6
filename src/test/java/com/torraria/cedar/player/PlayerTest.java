/*
 * Tests the Player through the playback service it starts, against a server that answers streams
 * and playback sessions. The first test goes from a preview without a session to full streams,
 * lookup errors and a playback session taken over elsewhere. The second switches to a user whose
 * playback session the server lacks, and the third covers pause, resume, toggle, seek and stop.
 * The registered SDK is shared between tests, while the services are destroyed after each one.
 */
package com.torraria.cedar.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.torraria.cedar.TestHost;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.session.AuthToken;
import com.torraria.player.TorrariaPlaybackService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** What a listener heard: states and errors, in order. */
    public static class Heard implements PlayerStateListener {
        /**
         * States and error types go into one list so that their relative order can be asserted.
         */
        public final List<Object> events = new ArrayList<>();

        @Override
        public void onStateChange(PlaybackState state) {
            events.add(state);
        }

        @Override
        public void onError(TorrariaError error) {
            events.add(error.type);
        }
    }

    /**
     * Every test track offers 64, 192 and 320 bitrate formats and a preview URL built from its id.
     */
    public static Track track(String id, String albumId) {
        List<Track.Format> formats = Arrays.asList(new Track.Format(64, "AAC PLUS"), new Track.Format(192, "AAC"),
                new Track.Format(320, "AAC"));
        return new Track("track", id, "Name " + id, "Artist", "Album", formats, albumId, null,
                "http://localhost:8080/previews/" + id + ".m4a", 200);
    }

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    @After
    public void endServices() {
        // Destroying the services makes the next test build fresh ones when its first start intent
        // is run.
        TestHost.endServices();
    }

    @Test
    public void playsPreviewsThenFullStreamsAndStopsOnAnInvalidSession() throws Exception {
        // Each data source reports a length of 200000 ms and a preparation delay of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        Player player = TestHost.register().getPlayer();
        Heard heard = new Heard();
        player.addStateListener(heard);

        player.play(track("tra.1", "alb.100"));
        TestHost.await("the preview playing", () -> heard.events.contains(PlaybackState.PLAYING));
        // With no session yet, the preview URL is played, and the listener hears LOADING then
        // PLAYING and nothing else.
        assertEquals(Arrays.asList(PlaybackState.LOADING, PlaybackState.PLAYING), heard.events);
        assertEquals("http://localhost:8080/previews/tra.1.m4a",
                TorrariaPlaybackService.getPlayer().getTrackParcel().getTrackUrl());

        TestHost.openSession(TestHost.register().getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        heard.events.clear();
        player.play(track("tra.2", "alb.100"));
        TestHost.await("the full stream playing", () -> heard.events.contains(PlaybackState.PLAYING));
        // With a paying session and no desired format set, the 192 format is chosen, as the URL
        // shows.
        assertEquals("http://localhost:8080/media/tra.2-192.m4a",
                TorrariaPlaybackService.getPlayer().getTrackParcel().getTrackUrl());
        // Playing a full stream also makes the player check its playback session with the server.
        TestHost.await("the playback session checked", () -> TestHost.stubLog().contains("GET /v2.0/sessions/ses-1"));

        heard.events.clear();
        player.play(track("tra.404", "alb.100"));
        TestHost.await("the unknown track's error", () -> heard.events.contains(TorrariaError.Type.RESOURCE_NOT_FOUND));
        // With no preview URL and a single 96 AAC format, playing ends in a PLAYBACK error.
        Track unstreamable = new Track("track", "tra.4", "Name", "Artist", "Album", Arrays.asList(new Track.Format(96, "AAC")),
                "alb.200", null, null, 200);
        player.play(unstreamable);
        TestHost.await("the no-streams error", () -> heard.events.contains(TorrariaError.Type.PLAYBACK));

        // A playback session started elsewhere leaves this one invalid.
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:8080/v2.0/sessions").openConnection();
        // A raw POST with the same bearer token, made without going through the SDK.
        other.setRequestMethod("POST");
        other.setRequestProperty("Authorization", "Bearer tok-paying");
        assertEquals(200, other.getResponseCode());
        heard.events.clear();
        player.play(track("tra.3", "alb.100"));
        TestHost.await("the validation failure", () -> heard.events.contains(TorrariaError.Type.TRACK_VALIDATION_FAILED));
        // lastIndexOf after indexOf requires a STOPPED that came after the error, not one before
        // it.
        TestHost.await("the stop after it", () -> heard.events.lastIndexOf(PlaybackState.STOPPED)
                > heard.events.indexOf(TorrariaError.Type.TRACK_VALIDATION_FAILED));
        assertEquals(PlaybackState.STOPPED, player.getPlaybackState());
    }

    @Test
    public void aPlaybackSessionTheServerNoLongerKnowsIsFetchedAgain() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        Player player = TestHost.register().getPlayer();
        TestHost.openSession(TestHost.register().getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        player.play(track("tra.5", "alb.200"));
        // Waits until the first playback session has been checked, so the count below starts from
        // a settled log.
        TestHost.await("the playback session checked", () -> TestHost.stubLog().contains("GET /v2.0/sessions/ses-"));

        // Another user signs in, and the server knows no playback session of theirs.
        TestHost.openSession(TestHost.register().getSessionManager(), new AuthToken("tok-expired", "ref-expired", 3600));
        // A limit of -1 keeps a trailing empty piece, so pieces minus one is exactly the number of
        // POSTs so far; with 2 POSTs, the next session checked is expected to be ses-3.
        int fetched = TestHost.stubLog().split("POST /v2.0/sessions", -1).length - 1;
        player.play(track("tra.6", "alb.200"));
        // The trailing ? stops ses-3 from matching ses-30, so only the new session's check
        // satisfies the wait.
        TestHost.await("the new playback session checked",
                () -> TestHost.stubLog().contains("GET /v2.0/sessions/ses-" + (fetched + 1) + "?"));
        player.stop();
        TestHost.await("stopped", () -> player.getPlaybackState() == PlaybackState.STOPPED);
    }

    @Test
    public void controlsPlayback() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        Player player = TestHost.register().getPlayer();
        TestHost.openSession(TestHost.register().getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        player.setDesiredPlaybackFormat(PlaybackFormat.AAC_320);
        // With the default focus listener off, playing requests no audio focus, which the null
        // assertion after play confirms.
        player.enableDefaultAudioFocusChangeListener(false);
        player.play(track("tra.4", "alb.200"));
        TestHost.await("playing", player::isPlaying);
        assertEquals("http://localhost:8080/media/tra.4-320.m4a",
                TorrariaPlaybackService.getPlayer().getTrackParcel().getTrackUrl());
        assertNull(shadowOf((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        // The reported duration is the 200000 ms from the media info provider.
        assertEquals(200000, player.getCurrentTrackDuration());

        player.pause();
        TestHost.await("paused", () -> player.getPlaybackState() == PlaybackState.PAUSED);
        player.resume();
        TestHost.await("resumed", player::isPlaying);
        player.togglePause();
        TestHost.await("toggled to paused", () -> player.getPlaybackState() == PlaybackState.PAUSED);
        player.togglePause();
        TestHost.await("toggled to playing", player::isPlaying);

        // true keeps playing after the seek, so 2 s of looper time then moves the playhead from at
        // least 60000 to at least 62000.
        player.seek(60000, true);
        TestHost.await("playing after the seek", () -> player.isPlaying() && player.getPlayheadPosition() >= 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.getPlayheadPosition() >= 62000);
        // false leaves the player paused at the new position, so the playhead has not moved 2 s
        // later.
        player.seek(150000, false);
        TestHost.await("paused after the seek", () -> player.getPlaybackState() == PlaybackState.PAUSED);
        int held = player.getPlayheadPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(held, player.getPlayheadPosition());
        player.resume();
        TestHost.await("resumed after the seek", player::isPlaying);

        player.stop();
        TestHost.await("stopped", () -> player.getPlaybackState() == PlaybackState.STOPPED);
        // Stopping resets the playhead to 0.
        assertEquals(0, player.getPlayheadPosition());
    }
}
