/*
 * Drives station playback under Robolectric against the server TestHost starts: creating station
 * players, playing, skipping, liking and tuning, the skip limit and its storage, the track
 * sequence, and clamping of tuning parameters. The player tests register a Torraria instance, open
 * a session with a chosen token and create the player asynchronously. They then check current and
 * preview tracks, while the server log shows which feedback and track requests were sent. Playback
 * runs on ShadowMediaPlayer with a fixed duration, and the main looper is advanced by hand to make
 * a track finish; each test ends with TestHost.endServices.
 */
package com.torraria.cedar.station.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.TestHost;
import com.torraria.cedar.Torraria;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.exception.IllegalSkipBackwardException;
import com.torraria.cedar.exception.IllegalSkipForwardException;
import com.torraria.cedar.exception.IllegalTuningException;
import com.torraria.cedar.internal.storage.skip.DbSkipStorage;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.PlayerTest;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.station.StationPlayer;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;
import com.torraria.cedar.station.internal.data.Skip;
import com.torraria.cedar.station.internal.data.StationTracksResponse;
import com.torraria.cedar.station.internal.skiphandler.LimitedSkipHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StationTest {

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    @Before
    public void device() {
        // Every source reports a 200000 ms duration and a 100 ms preparation delay, so a track
        // ends after 200 seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
    }

    /**
     * Creation reports back through a callback; an error fails the test, otherwise this waits
     * until the player is set.
     */
    private static StationPlayer create(Torraria torraria, String stationId) throws InterruptedException {
        AtomicReference<StationPlayer> created = new AtomicReference<>();
        torraria.createStationPlayer(stationId, new StationPlayer.CreationCallback() {
            @Override
            public void onStationPlayerCreationSuccess(StationPlayer stationPlayer) {
                created.set(stationPlayer);
            }

            @Override
            public void onStationPlayerCreationError(TorrariaError error) {
                fail("creation failed: " + error.type);
            }
        });
        TestHost.await("the station player", () -> created.get() != null);
        return created.get();
    }

    private static List<String> ids(List<Track> tracks) {
        List<String> ids = new ArrayList<>();
        for (Track track : tracks) {
            ids.add(track.id);
        }
        return ids;
    }

    /**
     * Records the name on success, or the name plus the error type on failure, so one list can
     * hold several operations' results.
     */
    private static CompletionCallback answer(List<String> answers, String name) {
        return new CompletionCallback() {
            @Override
            public void onSuccess() {
                answers.add(name);
            }

            @Override
            public void onError(TorrariaError error) {
                answers.add(name + " " + error.type);
            }
        };
    }

    @After
    public void endServices() {
        TestHost.endServices();
    }

    @Test
    public void playsSkipsLikesAndTunesALimitedStation() throws Exception {
        Torraria torraria = TestHost.register();
        // The token expires before the station is asked for, so it is refreshed first.
        TestHost.openSession(torraria.getSessionManager(), new AuthToken("tok-paying", "ref-paying", 1));
        // Sleeping 1100 ms passes the token's one-second lifetime, so it has expired when creation
        // starts.
        Thread.sleep(1100);
        StationPlayer station = create(torraria, "sas.cedar");
        String log = TestHost.stubLog();
        // indexOf compares first occurrences, so the refresh's POST must appear before the first
        // track request.
        assertTrue(log.indexOf("POST /oauth/access_token") < log.indexOf("GET /v2.0/stations/sas.cedar/tracks"));

        assertEquals("tra.1", station.getCurrentTrack().id);
        assertEquals(Arrays.asList("tra.2", "tra.3", "tra.4", "tra.5"), ids(station.getPreviewTracks()));
        // The first response gives a current track and four previews, and this station starts with
        // 6 skips.
        assertEquals(6, station.getNumberOfSkipsLeft());
        station.play();
        TestHost.await("playing", () -> station.getPlayer().isPlaying());
        TestHost.await("the play feedback", () -> TestHost.stubLog().contains("PUT /v2.0/stations/sas.cedar/feedback/play {\"tracks\":[{\"id\":\"tra.1\"}]}"));

        station.skipForward();
        // Stepping forward uses one skip; a refill then brings the previews back to five.
        assertEquals("tra.2", station.getCurrentTrack().id);
        TestHost.await("the refill", () -> station.getPreviewTracks().size() == 5);
        station.skipBackward();
        assertEquals("tra.1", station.getCurrentTrack().id);
        // Only one step of history is kept, so a second skipBackward throws.
        try {
            station.skipBackward();
            fail("skipped back twice");
        } catch (IllegalSkipBackwardException expected) {
        }

        // Jumping to preview index 2, tra.4, counts the current track and the two passed previews
        // as skips, three tracks in the feedback.
        station.playPreviewTrackAtIndex(2);
        assertEquals("tra.4", station.getCurrentTrack().id);
        TestHost.await("the skip feedback", () -> TestHost.stubLog().contains(
                "feedback/skip {\"tracks\":[{\"id\":\"tra.1\"},{\"id\":\"tra.2\"},{\"id\":\"tra.3\"}]}"));
        station.removePreviewTrackAtIndex(0);
        assertEquals("tra.6", station.getPreviewTracks().get(0).id);
        // Removing a preview uses a skip too: 6 minus 1 forward, 3 for the jump and 1 removal
        // leaves 1, which the next skipForward spends.
        assertEquals(1, station.getNumberOfSkipsLeft());
        station.skipForward();
        assertFalse(station.canSkipForward());
        try {
            station.skipForward();
            fail("skipped past the limit");
        } catch (IllegalSkipForwardException expected) {
        }
        // All six skips are stored for the user and station; skipBackward added none.
        assertEquals(6, new DbSkipStorage(TestHost.app()).query("usr.1001", "sas.cedar").size());
        // The next skip frees up within one hour.
        assertTrue(station.getNextSkipCountUpdateTimeInMilis() <= 60 * 60 * 1000);

        // The track ends and the next one plays.
        TestHost.await("playing tra.6", () -> station.getPlayer().isPlaying());
        // Idling 201 seconds passes the 200-second duration, so tra.6 completes and tra.7 starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        TestHost.await("the next track", () -> "tra.7".equals(station.getCurrentTrack().id) && station.getPlayer().isPlaying());

        List<String> answers = new ArrayList<>();
        station.setCurrentTrackLikedState(StationTrackLikedState.LIKED, answer(answers, "liked"));
        TestHost.await("the like", () -> answers.contains("liked"));
        assertEquals(StationTrackLikedState.LIKED, station.getCurrentTrackLikedState());

        assertTrue(station.canTune());
        // Counts pieces from split rather than matches; only its growth is compared below, so each
        // later track request shows as a larger number.
        int fetches = TestHost.stubLog().split("GET /v2.0/stations/sas.cedar/tracks").length;
        // Integer arguments are percentages, so 80 becomes the popularity 0.8 the station reports
        // once the tuned meta arrives.
        station.tune(new StationTuningParams(30, 80), answer(answers, "tuned"));
        TestHost.await("the tune", () -> answers.contains("tuned"));
        TestHost.await("the refill after tuning", () -> TestHost.stubLog().split("GET /v2.0/stations/sas.cedar/tracks").length > fetches);
        TestHost.await("the tuned meta", () -> station.getStationTuningParams().popularity == 0.8f);
        // Tuning refills upcoming tracks without changing the current one.
        assertEquals("tra.7", station.getCurrentTrack().id);

        station.forceLoadTracks(false);
        // Forcing a load sends one more track request beyond the tune's refill.
        TestHost.await("the forced load", () -> TestHost.stubLog().split("GET /v2.0/stations/sas.cedar/tracks").length > fetches + 1);
    }

    @Test
    public void anUntunableStationHasUnlimitedSkipsAndRefusesTuning() throws Exception {
        Torraria torraria = TestHost.register();
        TestHost.openSession(torraria.getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        StationPlayer station = create(torraria, "sas.harbour");
        // This station has unlimited skips, so eight forward skips never throw.
        assertTrue(station.hasUnlimitedSkips());
        for (int i = 0; i < 8; i++) {
            station.skipForward();
        }
        assertTrue(station.canSkipForward());
        // The skips past the last upcoming track each move on once the refills arrive.
        TestHost.await("the skipped tracks passed", () -> "tra.7".equals(station.getCurrentTrack().id));
        assertFalse(station.canTune());
        try {
            // The untunable station throws before the callback would be used, so null is accepted.
            station.tune(new StationTuningParams(10, 10), null);
            fail("tuned an untunable station");
        } catch (IllegalTuningException expected) {
        }

        // An unknown station id fails creation with RESOURCE_NOT_FOUND.
        assertEquals(TorrariaError.Type.RESOURCE_NOT_FOUND, creationError(torraria, "sas.unknown"));
        station.getPlayer().stop();
        TestHost.await("stopped", () -> station.getPlayer().getPlaybackState() == PlaybackState.STOPPED);

        // A refused refresh closes the session, and the station's retry then fails at once.
        TestHost.openSession(torraria.getSessionManager(), new AuthToken("tok-paying", "ref-unknown", 1));
        // The new token's refresh token is one the server refuses; the sleep lets the one-second
        // token expire before creation.
        Thread.sleep(1100);
        // Text logged from here on is all that is searched below.
        int loggedBefore = TestHost.stubLog().length();
        assertEquals(TorrariaError.Type.AUTHENTICATION, creationError(torraria, "sas.cedar"));
        assertEquals(SessionState.CLOSED, torraria.getSessionManager().getSessionState());
        // Once the refused refresh closes the session, no track request is sent.
        assertFalse(TestHost.stubLog().substring(loggedBefore).contains("/tracks"));
    }

    /**
     * Ignores success and returns the type of the creation error, waiting until one arrives.
     */
    private static TorrariaError.Type creationError(Torraria torraria, String stationId) throws InterruptedException {
        AtomicReference<TorrariaError> error = new AtomicReference<>();
        torraria.createStationPlayer(stationId, new StationPlayer.CreationCallback() {
            @Override
            public void onStationPlayerCreationSuccess(StationPlayer stationPlayer) {
            }

            @Override
            public void onStationPlayerCreationError(TorrariaError e) {
                error.set(e);
            }
        });
        TestHost.await("the creation error", () -> error.get() != null);
        return error.get().type;
    }

    @Test
    public void skipsAreLimitedStoredAndExpire() {
        DbSkipStorage storage = new DbSkipStorage(TestHost.app());
        long now = System.currentTimeMillis();
        // A skip five seconds old for one user and station; queries filter on both, so another
        // user sees none.
        storage.save(new Skip(now - 5000, "usr.a", "sas.b"));
        List<Skip> stored = storage.query("usr.a", "sas.b");
        assertEquals(1, stored.size());
        assertEquals("usr.a", stored.get(0).userId);
        assertEquals("sas.b", stored.get(0).stationId);
        assertEquals(now - 5000, stored.get(0).timestamp);
        assertTrue(storage.query("usr.b", "sas.b").isEmpty());

        // A limit of 3 in a 10-second window with one skip stored leaves 2, and allowsSkips(n)
        // holds only while n fits in what remains.
        LimitedSkipHandler handler = new LimitedSkipHandler("usr.a", "sas.b", storage, 3, 10000);
        assertEquals(2, handler.getSkipsRemaining());
        assertTrue(handler.allowsSkips(1));
        assertFalse(handler.allowsSkips(2));
        // The stored skip leaves the window about 5 seconds from now, so the wait is positive and
        // at most 5000 ms.
        long untilFree = handler.getMillisUntilSkipAvailable();
        assertTrue(untilFree > 0 && untilFree <= 5000);
        // recordSkips stores the new skip, so afterwards none remain.
        handler.recordSkips(1);
        assertFalse(handler.hasSkipsLeft());

        // Skips older than the window no longer count and are deleted.
        LimitedSkipHandler shortWindow = new LimitedSkipHandler("usr.a", "sas.b", storage, 3, 4000);
        assertEquals(1, shortWindow.getSkipsRemaining());
        assertEquals(2, storage.query("usr.a", "sas.b").size());
        storage.delete(storage.query("usr.a", "sas.b"));
        // With the storage emptied, the earlier handler reports Long.MAX_VALUE as its wait.
        assertEquals(Long.MAX_VALUE, handler.getMillisUntilSkipAvailable());
    }

    private static Track track(String id) {
        // Only the id varies; every track shares album id "alb.100".
        return PlayerTest.track(id, "alb.100");
    }

    @Test
    public void theSequenceKeepsOneStepOfHistory() {
        StationTrackSequence sequence = new StationTrackSequence();
        StationTracksResponse response = new StationTracksResponse();
        response.tracks = Arrays.asList(track("tra.1"), track("tra.2"), track("tra.3"), track("tra.4"));
        // The first track becomes current and the rest upcoming; a track's liked state starts as
        // INDIFFERENT.
        sequence.addTracks(response);
        assertEquals("tra.1", sequence.getCurrent().id);
        assertEquals(StationTrackLikedState.INDIFFERENT, sequence.getCurrent().getStationTrackLikedState());
        assertEquals(Arrays.asList("tra.2", "tra.3"), ids(sequence.peekUpcoming(2)));
        assertFalse(sequence.hasPrevious());

        sequence.advance();
        assertEquals("tra.2", sequence.getCurrent().id);
        // Rewinding back to tra.1 uses up the only history step, so hasPrevious is false again.
        sequence.rewind();
        assertEquals("tra.1", sequence.getCurrent().id);
        assertFalse(sequence.hasPrevious());
        // peekUpcoming returns at most what is there: three tracks though five were asked.
        assertEquals(Arrays.asList("tra.2", "tra.3", "tra.4"), ids(sequence.peekUpcoming(5)));

        // takeTracks(2) returns the current track plus two upcoming ones, leaving tra.4 as the
        // only upcoming track, at index 0.
        assertEquals(Arrays.asList("tra.1", "tra.2", "tra.3"), ids(sequence.takeTracks(2)));
        assertEquals("tra.4", sequence.removeTrackAt(0).id);
        assertFalse(sequence.hasUpcoming());
        // Once it is removed nothing is upcoming and index 0 is out of range.
        assertFalse(sequence.isValidIndex(0));
    }

    @Test
    public void tuningParamsAreClamped() {
        // Integer arguments are percentages clamped to 0..100, so 150 and -10 become 1 and 0, and
        // 33 becomes 0.33.
        StationTuningParams percent = new StationTuningParams(150, -10);
        assertEquals(1f, percent.variety, 0f);
        assertEquals(0f, percent.popularity, 0f);
        assertEquals(0.33f, new StationTuningParams(33, 50).variety, 0.0001f);
        // Float arguments are taken as fractions and clamped to 0..1, so 1.5 becomes 1 while 0.25
        // stays.
        StationTuningParams fraction = new StationTuningParams(1.5f, 0.25f);
        assertEquals(1f, fraction.variety, 0f);
        assertEquals(0.25f, fraction.popularity, 0f);
    }
}
