/*
 * Checks, under Robolectric, how playback picks a stream format, how track formats map to
 * PlaybackFormat values, and how content ids and playback contexts choose a session validation
 * kind. The first test builds a session manager over a ServiceModule, opens a session against the
 * server TestHost starts, and drives the fetcher through a fake StreamsService whose answers echo
 * the requested format. The recorded requests, and the bitrates seen in the callback, then show
 * which format the fetcher chose. The other two tests call the static mappings and constructors
 * directly.
 */
package com.torraria.cedar.player.internal.playbackfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torraria.cedar.TestHost;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.service.ServiceModule;
import com.torraria.cedar.internal.service.StreamsService;
import com.torraria.cedar.player.PlaybackFormat;
import com.torraria.cedar.player.PlayerTest;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.context.AlbumPlaybackContext;
import com.torraria.cedar.player.internal.context.ContainerPlaybackContext;
import com.torraria.cedar.player.internal.context.ContentIdValidator;
import com.torraria.cedar.player.internal.context.PlaybackContext;
import com.torraria.cedar.player.internal.context.PlaybackSessionValidationContext;
import com.torraria.cedar.player.internal.context.StationPlaybackContext;
import com.torraria.cedar.player.internal.data.Streams;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCachingPolicy;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @BeforeClass
    public static void stub() throws Exception {
        // Started once for the whole class, before any test builds services that talk to it.
        TestHost.startStub();
    }

    /** The streams endpoint, answering with the format asked for. */
    private static class StreamsAsked implements StreamsService {
        /**
         * Each request is logged as "<format> <bitrate>", in call order, which is the form the
         * first test compares against.
         */
        final List<String> asked = new ArrayList<>();

        @Override
        public void getStreams(String trackId, String fileFormat, int bitRate, Callback<Streams> callback) {
            asked.add(fileFormat + " " + bitRate);
            // Answers synchronously with one stream whose format repeats the requested name and
            // bitrate, so the callback's bitrate shows what was asked; the Response passed is
            // null.
            callback.success(new Streams(Arrays.asList(new Streams.Stream("stream",
                    new Streams.Format("format", bitRate, fileFormat), "http://localhost:8080/media/" + trackId))), null);
        }
    }

    /**
     * Builds a track offering one format per bitrate, in the given order: 64 is named "AAC PLUS"
     * and any other bitrate "AAC", so track(64, 192) offers AAC PLUS 64 and AAC 192, and track()
     * offers none.
     */
    private static Track track(int... bitrates) {
        List<Track.Format> formats = new ArrayList<>();
        for (int bitrate : bitrates) {
            formats.add(new Track.Format(bitrate, bitrate == 64 ? "AAC PLUS" : "AAC"));
        }
        return new Track("track", "tra.1", "Name", "Artist", "Album", formats, "alb.100", null, "http://localhost:8080/previews/tra.1.m4a", 200);
    }

    @Test
    public void theFullFetcherAsksForTheBestFormatForTheDesiredOne() throws Exception {
        ServiceModule module = new ServiceModule();
        TorrariaSessionManager sessions = new TorrariaSessionManager(SessionCachingPolicy.NONE, module.getAuthService(),
                module.getUserService(), new AppInfo(TestHost.KEY, TestHost.SECRET));
        module.setSessionManager(sessions);
        // With caching policy NONE and no session opened yet, the provider is expected to hand out
        // a SamplePlaybackFetcher.
        PlaybackFetcherProvider closed = new PlaybackFetcherProvider(new StreamsAsked(), sessions);
        assertTrue(closed.getFetcher() instanceof SamplePlaybackFetcher);

        TestHost.openSession(sessions, new AuthToken("tok-paying", "ref-paying", 3600));
        StreamsAsked service = new StreamsAsked();
        PlaybackFetcher fetcher = new PlaybackFetcherProvider(service, sessions).getFetcher();
        List<Object> got = new ArrayList<>();
        // Successes and errors go into one list so their order can be checked together; the fake
        // answers synchronously, so the list is filled by the time each fetch returns.
        PlaybackFetcher.FetchCallback callback = new PlaybackFetcher.FetchCallback() {
            @Override
            public void onSuccess(List<Streams.Stream> streams) {
                got.add(streams.get(0).format.bitrate);
            }

            @Override
            public void onError(TorrariaError error) {
                got.add(error.type);
            }
        };

        // setFormat returns the fetcher, and the format stays set for later fetches; here the
        // desired format exists and is asked for as is.
        fetcher.setFormat(PlaybackFormat.AAC_192).fetch(track(64, 192, 320), callback);
        fetcher.setFormat(PlaybackFormat.AAC_PLUS_64).fetch(track(320, 192, 64), callback);
        // AAC 320 is wanted but only 64 and 192 exist, so AAC 192 is asked for.
        fetcher.setFormat(PlaybackFormat.AAC_320).fetch(track(64, 192), callback);
        // Only AAC 320 exists, so it is asked for although AAC PLUS 64 is wanted.
        fetcher.setFormat(PlaybackFormat.AAC_PLUS_64).fetch(track(320), callback);
        // A track with no formats makes no request, which is why service.asked has four entries
        // while got ends with a PLAYBACK error.
        fetcher.fetch(track(), callback);
        assertEquals(Arrays.asList("AAC 192", "AAC PLUS 64", "AAC 192", "AAC 320"), service.asked);
        assertEquals(Arrays.<Object>asList(192, 64, 192, 320, TorrariaError.Type.PLAYBACK), got);
    }

    @Test
    public void formatsMapByNameAndBitrate() {
        // A format maps only when both name and bitrate match, so 128 AAC and 320 MP3 both give
        // UNKNOWN.
        assertEquals(PlaybackFormat.AAC_320, PlaybackFormat.fromFormat(new Track.Format(320, "AAC")));
        assertEquals(PlaybackFormat.AAC_PLUS_64, PlaybackFormat.fromFormat(new Track.Format(64, "AAC PLUS")));
        assertEquals(PlaybackFormat.UNKNOWN, PlaybackFormat.fromFormat(new Track.Format(128, "AAC")));
        assertEquals(PlaybackFormat.UNKNOWN, PlaybackFormat.fromFormat(new Track.Format(320, "MP3")));
    }

    @Test
    public void contentIdsAndContextsDecideTheValidationKind() {
        // Accepted are ids such as "alb.1", "MP.123", "pp.5" and the literal "Unknown"; "tra.1"
        // and null are rejected.
        assertTrue(ContentIdValidator.isValidContentId("alb.1"));
        assertTrue(ContentIdValidator.isValidContentId("MP.123"));
        assertTrue(ContentIdValidator.isValidContentId("pp.5"));
        assertTrue(ContentIdValidator.isValidContentId("Unknown"));
        assertFalse(ContentIdValidator.isValidContentId("tra.1"));
        assertFalse(ContentIdValidator.isValidContentId(null));
        try {
            // The container context checks its id and throws IllegalArgumentException for one the
            // validator rejects.
            new ContainerPlaybackContext("tra.1");
            fail("a track id taken as a container");
        } catch (IllegalArgumentException expected) {
        }
        try {
            PlayerTest.track("tra.1", "art.1");
            fail("a track taken with an artist as its album");
        } catch (IllegalArgumentException expected) {
        }

        assertEquals(PlaybackSessionValidationContext.ON_DEMAND, new AlbumPlaybackContext("alb.1").getValidationContext());
        assertEquals(PlaybackSessionValidationContext.ON_DEMAND, new ContainerPlaybackContext("pp.1").getValidationContext());
        // The station id chooses the radio kind: "PS.1" gives BASIC_RADIO and "sas.1" gives
        // PREM_RADIO, with null accepted as the second argument.
        assertEquals(PlaybackSessionValidationContext.BASIC_RADIO, new StationPlaybackContext("PS.1", null).getValidationContext());
        assertEquals(PlaybackSessionValidationContext.PREM_RADIO, new StationPlaybackContext("sas.1", null).getValidationContext());
        assertEquals("BASICRADIO", PlaybackSessionValidationContext.BASIC_RADIO.value);
        assertEquals(PlaybackSessionValidationContext.UNKNOWN, PlaybackContext.NONE.getValidationContext());
    }
}
