/*
 * Tests play-event logging at three levels: through the SDK with the server's log as the record,
 * through a Logger wired to an in-memory endpoint, and through event storage and the event classes
 * alone. In both logger tests, an event the endpoint fails to take is kept in
 * SharedPrefsEventStorage and sent later by sendPendingEvents, which empties storage when the send
 * succeeds. The last two tests pin how stop durations are rounded and how station source ids are
 * rewritten.
 */
package com.torraria.cedar.internal.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torraria.cedar.TestHost;
import com.torraria.cedar.Torraria;
import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.logging.log.EventLog;
import com.torraria.cedar.internal.logging.log.PlayStartEventLog;
import com.torraria.cedar.internal.logging.log.PlayStopEventLog;
import com.torraria.cedar.internal.service.ServiceModule;
import com.torraria.cedar.internal.storage.event.SharedPrefsEventStorage;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.PlayerTest;
import com.torraria.cedar.player.internal.TorrariaTrackPlayer;
import com.torraria.cedar.player.internal.data.PlaybackLog;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCachingPolicy;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    @Test
    public void playsAreMeteredAndFailedEventsResent() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        Torraria torraria = TestHost.register();
        TestHost.openSession(torraria.getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        Player player = torraria.getPlayer();

        player.play(PlayerTest.track("tra.5", "alb.200"));
        // The server log is the only record of what reached the endpoint, so each step waits on
        // its text.
        TestHost.await("the start event", () -> TestHost.stubLog().contains("\"type\":\"playbackStart\""));
        // Advancing the main looper's clock by 5 s gives the played time that the stop event
        // reports, as duration 5 in the JSON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.stop();
        TestHost.await("the stop event", () -> TestHost.stubLog().contains("\"type\":\"playbackStop\""));
        assertTrue(TestHost.stubLog(), TestHost.stubLog().contains("{\"duration\":5,"));

        player.play(PlayerTest.track("tra.6", "alb.200"));
        TestHost.await("the second start event", () -> TestHost.stubLog().contains("\"id\":\"tra.6\""));
        // The server goes down only after the second start is logged, so only the stop event that
        // follows fails.
        TestHost.stopStub();
        player.stop();
        SharedPrefsEventStorage kept = new SharedPrefsEventStorage(TestHost.app());
        // A storage size of 1 means the failed stop was kept, not dropped.
        TestHost.await("the stop event kept", () -> kept.loadEvents().size() == 1);

        TestHost.startStub();
        torraria.sendPendingEvents();
        TestHost.await("the kept event sent", () -> kept.loadEvents().isEmpty());
        // Splitting on n occurrences gives n+1 pieces when text follows the last one, so 3 means
        // two stop events: the first and the resent one.
        assertEquals(3, TestHost.stubLog().split("\"type\":\"playbackStop\"").length);
    }

    /** The API's event endpoint, taking or refusing each event. */
    private static class Events implements LoggingService {
        /**
         * One entry per accepted call, written as type and track id, in call order.
         */
        final List<String> taken = new ArrayList<>();
        /**
         * While true, every call fails with a network error and nothing is recorded.
         */
        boolean down;

        @Override
        public void logEvent(EventLog eventLog, Callback<Void> callback) {
            if (down) {
                callback.failure(RetrofitError.networkError("http://localhost:8080/v2.0/events", new IOException()));
            } else {
                taken.add(eventLog.type + " " + eventLog.playbackLog.id);
                callback.success(null, null);
            }
        }
    }

    @Test
    public void aResumeIsNoNewPlaybackAndFailedEventsAreKept() throws Exception {
        ServiceModule module = new ServiceModule();
        TorrariaSessionManager sessions = new TorrariaSessionManager(SessionCachingPolicy.NONE, module.getAuthService(),
                module.getUserService(), new AppInfo(TestHost.KEY, TestHost.SECRET));
        TestHost.openSession(sessions, new AuthToken("tok-paying", "ref-paying", 3600));
        Events events = new Events();
        SharedPrefsEventStorage storage = new SharedPrefsEventStorage(TestHost.app());
        Logger logger = new Logger(TestHost.app(), events, sessions, storage);
        // The player serves only as the source argument of the state callbacks the test calls
        // directly.
        TorrariaTrackPlayer player = new TorrariaTrackPlayer(TestHost.app(), logger, null, null);
        logger.setMeteringSource(new MeteringSource("alb.1"));

        // PLAYING, PAUSED and PLAYING under one playback log produce a single start, because a
        // resume is not a new playback.
        logger.setPlaybackLog(new PlaybackLog("tra.1", "AAC", 192, "2026-01-01T00:00:00.000+0000"));
        logger.onPlaybackStateChanged(player, PlaybackState.PLAYING);
        logger.onPlaybackStateChanged(player, PlaybackState.PAUSED);
        logger.onPlaybackStateChanged(player, PlaybackState.PLAYING);
        assertEquals(List.of("playbackStart tra.1"), events.taken);

        // A new playback log, here differing only in its start time, makes the next PLAYING a
        // second start.
        logger.setPlaybackLog(new PlaybackLog("tra.1", "AAC", 192, "2026-01-01T00:05:00.000+0000"));
        logger.onPlaybackStateChanged(player, PlaybackState.PLAYING);
        events.down = true;
        // The stop fails while the endpoint is down, so it goes to storage instead of into taken.
        logger.onPlaybackStateChanged(player, PlaybackState.STOPPED);
        assertEquals(List.of("playbackStart tra.1", "playbackStart tra.1"), events.taken);
        assertEquals(1, storage.loadEvents().size());
        assertTrue(storage.loadEvents().iterator().next() instanceof PlayStopEventLog);

        events.down = false;
        logger.sendPendingEvents();
        // Index 2 is the resent stop, after the two starts.
        assertEquals("playbackStop tra.1", events.taken.get(2));
        assertTrue(storage.loadEvents().isEmpty());
    }

    @Test
    public void eventsRoundTripThroughStorage() {
        SharedPrefsEventStorage storage = new SharedPrefsEventStorage(TestHost.app());
        PlaybackLog log = new PlaybackLog("tra.2", "AAC", 320, "2026-01-01T00:00:00.000+0000");
        storage.saveEvent(new PlayStartEventLog("usr.1", "PREMIUM", log, new MeteringSource("alb.2")));
        storage.saveEvent(new PlayStopEventLog("usr.1", "PREMIUM", 42000, log, false, new MeteringSource("alb.2")));
        List<EventLog> loaded = new ArrayList<>(storage.loadEvents());
        assertEquals(2, loaded.size());
        for (EventLog event : loaded) {
            // Load order is not assumed: each event is checked by its type, and its playback log
            // and source id must survive the round trip.
            assertEquals(log, event.playbackLog);
            assertEquals("alb.2", event.sourceId);
            if (event instanceof PlayStopEventLog) {
                assertEquals(42000, ((PlayStopEventLog) event).getDuration());
            } else {
                assertTrue(event instanceof PlayStartEventLog);
            }
            // Removing each loaded event must leave the storage empty.
            storage.removeEvent(event);
        }
        assertTrue(storage.loadEvents().isEmpty());
    }

    @Test
    public void stopEventsCountWholeSecondsAndAtLeastOne() {
        PlaybackLog log = new PlaybackLog("tra.2", "AAC", 320);
        PlayStopEventLog stop = new PlayStopEventLog("u", "t", 2999, log, false, new MeteringSource("alb.2"));
        // Durations are floored to whole seconds, so 2999 ms gives 2000.
        assertEquals(2000, stop.getDuration());
        // Anything under a second is raised to 1000, so 400 gives 1000.
        assertEquals(1000, new PlayStopEventLog("u", "t", 400, log, false, new MeteringSource("alb.2")).getDuration());
        // The setter applies the same rule: 400 gives 1000, and 61500 gives 61000.
        stop.setDuration(400);
        assertEquals(1000, stop.getDuration());
        stop.setDuration(61500);
        assertEquals(61000, stop.getDuration());
    }

    @Test
    public void stationSourceIdsAreNormalised() {
        // With the station flag, prefixes are matched ignoring case. One art id becomes sas., and
        // a comma list of art ids becomes mas. with each prefix removed; tra ids map to sts. and
        // mts. the same way. PS and Tag ids are only lowercased, and an unknown id is kept.
        assertEquals("sas.12", new MeteringSource("Art.12", true).getSourceId());
        assertEquals("mas.12,34", new MeteringSource("art.12,art.34", true).getSourceId());
        assertEquals("sts.5", new MeteringSource("tra.5", true).getSourceId());
        assertEquals("mts.5,6", new MeteringSource("tra.5,tra.6", true).getSourceId());
        assertEquals("ps.9", new MeteringSource("PS.9", true).getSourceId());
        assertEquals("tag.7", new MeteringSource("Tag.7", true).getSourceId());
        assertEquals("abc", new MeteringSource("abc", true).getSourceId());
        // Without the flag, the id is kept exactly as given, case included.
        assertEquals("Art.12", new MeteringSource("Art.12").getSourceId());
    }
}
