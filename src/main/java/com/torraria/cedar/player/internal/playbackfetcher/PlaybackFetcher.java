/*
 * Contract for getting playable streams for a track. setFormat sets the preferred format and
 * returns the fetcher for chaining, and fetch reports either the streams or an error through
 * FetchCallback.
 */
package com.torraria.cedar.player.internal.playbackfetcher;

import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.player.PlaybackFormat;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.data.Streams;

import java.util.List;

public interface PlaybackFetcher {

    public PlaybackFetcher setFormat(PlaybackFormat format);
    public void fetch(Track track, FetchCallback callback);

    public interface FetchCallback {
        public void onSuccess(List<Streams.Stream> streams);
        public void onError(TorrariaError error);
    }
}
