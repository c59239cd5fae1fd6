/*
 * Fetches full streams for a track from the streams service after the session is authorized. fetch
 * wraps the work in an AuthorizedRequest: once the session is valid, it picks a format from the
 * track's own list and asks the service for streams. The result or any error is then handed to the
 * caller's callback. The desired format starts as PlaybackFormat.getDefault() and can be replaced
 * with setFormat, which returns this for chaining.
 */
package com.torraria.cedar.player.internal.playbackfetcher;

import android.util.Log;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.service.StreamsService;
import com.torraria.cedar.player.PlaybackFormat;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.data.Streams;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.player.TrackParcelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

class FullPlaybackFetcher implements PlaybackFetcher {
    private StreamsService streamsService;
    private TorrariaSessionManager sessionManager;
    /**
     * Desired format. It is read inside onSessionValid, so the value in effect at that moment is
     * the one a fetch uses.
     */
    private PlaybackFormat format;

    public FullPlaybackFetcher(StreamsService streamsService, TorrariaSessionManager sessionManager) {
        this.streamsService = streamsService;
        this.sessionManager = sessionManager;
        this.format = PlaybackFormat.getDefault();
    }

    @Override
    public PlaybackFetcher setFormat(PlaybackFormat format) {
        this.format = format;
        return this;
    }

    @Override
    public void fetch(final Track track, final FetchCallback callback) {
        new AuthorizedRequest<Streams>(this.sessionManager) {

            @Override
            protected void onSessionValid() {
                try {
                    PlaybackFormat format = selectFormat(FullPlaybackFetcher.this.format, track);
                    // The request object itself is passed as the Retrofit callback, so success and
                    // onError below receive the reply.
                    streamsService.getStreams(track.id, format.name, format.bitrate, this);
                } catch (TrackParcelException e) {
                    Log.e(FullPlaybackFetcher.class.getName(), "Error getting stream", e);
                    callback.onError(new TorrariaError(TorrariaError.Type.PLAYBACK));
                }
            }

            @Override
            public void success(Streams data, Response response) {
                // Only the stream list is forwarded; the HTTP response is dropped.
                callback.onSuccess(data.streams);
            }

            @Override
            protected void onError(TorrariaError error, RetrofitError retrofitError) {
                callback.onError(error);
            }
        }.execute();
    }


    /**
     * Selects from the track's formats the first one whose bitrate reaches the desired bitrate, or
     * the highest one if none does. It throws TrackParcelException when the track lists no
     * formats.
     */
    private PlaybackFormat selectFormat(PlaybackFormat format, Track track) throws TrackParcelException {

        // Pick the first format whose bitrate is at least the desired one, else the highest

        List<PlaybackFormat> formats = new ArrayList<PlaybackFormat>();

        for (Track.Format streamFormat : track.formats) {
            formats.add(PlaybackFormat.fromFormat(streamFormat));
        }

        // If there are no formats, bail out
        if (formats.isEmpty()) {
            throw new TrackParcelException("No format available");
        }


        final Comparator<PlaybackFormat> bitrateComparator = new Comparator<PlaybackFormat>() {
            @Override
            public int compare(PlaybackFormat o1, PlaybackFormat o2) {
                // Subtracting bitrates sorts the formats in ascending order. The sort is stable,
                // so formats with equal bitrates keep the order in which the track lists them.
                return o1.bitrate - o2.bitrate;
            }
        };
        Collections.sort(formats, bitrateComparator);

        // Start from the lowest bitrate
        PlaybackFormat selectedFormat = formats.get(0);
        // Walks the formats in ascending bitrate and stops at the first one at or above the
        // desired bitrate. If none reaches it, the loop ends on the last, highest one. For
        // example, with 64, 128 and 320 available, a desired 96 gives 128, 160 gives 320, and 500
        // also gives 320.
        for (PlaybackFormat item : formats) {
            int result = bitrateComparator.compare(item, format);
            if (result == 0)
            {
                selectedFormat = item;
                break;
            }
            else if (result >= 0)
            {
                selectedFormat = item;
                break;
            }
            else
            {
                selectedFormat = item;
                continue;
            }
        }

        return selectedFormat;
    }
}
