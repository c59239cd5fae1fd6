/*
 * Serves a track's preview URL as the only stream. The callback runs synchronously, with no
 * network call or session check. The stream is tagged with the current format, which is the
 * default until setFormat is called.
 */
package com.torraria.cedar.player.internal.playbackfetcher;

import com.torraria.cedar.player.PlaybackFormat;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.data.Streams;

class SamplePlaybackFetcher implements PlaybackFetcher {

    private PlaybackFormat format;

    public SamplePlaybackFetcher() {
        this.format = PlaybackFormat.getDefault();
    }

    @Override
    public PlaybackFetcher setFormat(PlaybackFormat format) {
        this.format = format;
        return this;
    }

    @Override
    public void fetch(Track track, FetchCallback callback) {
        // The format is only a label on the stream here; it does not affect which URL is returned.
        callback.onSuccess(Streams.createSingle(track.previewURL, format).streams);
    }
}
