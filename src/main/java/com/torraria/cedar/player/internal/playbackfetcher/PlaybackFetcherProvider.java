/*
 * Chooses a fetcher by session state: the full fetcher when the session is valid, otherwise the
 * sample fetcher. Both fetchers are created once, so a format set on either one persists across
 * getFetcher calls.
 */
package com.torraria.cedar.player.internal.playbackfetcher;

import com.torraria.cedar.internal.service.StreamsService;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

public class PlaybackFetcherProvider {
    private final TorrariaSessionManager sessionManager;
    private FullPlaybackFetcher fullFetcher;
    private SamplePlaybackFetcher sampleFetcher;

    public PlaybackFetcherProvider(StreamsService streamsService, TorrariaSessionManager sessionManager) {
        this.sessionManager = sessionManager;
        fullFetcher = new FullPlaybackFetcher(streamsService, sessionManager);
        sampleFetcher = new SamplePlaybackFetcher();
    }

    public PlaybackFetcher getFetcher() {

        // The session is checked on every call, so the result switches as soon as the session
        // becomes valid or invalid.
        if (sessionManager.isSessionValid())
        {
            return fullFetcher;
        }
        else
        {
            return sampleFetcher;
        }
    }
}
