/*
 * Gives album playback a metering source keyed by the album id, which is passed on without any
 * validity check, together with the shared empty state listener and the on-demand validation kind.
 */
package com.torraria.cedar.player.internal.context;

import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.PlayerStateListener;

public class AlbumPlaybackContext implements PlaybackContext {

    private MeteringSource meteringSource;

    public AlbumPlaybackContext(String albumId) {
        this.meteringSource = new MeteringSource(albumId);
    }

    @Override
    public MeteringSource getMeteringSource() {
        return meteringSource;
    }

    @Override
    public PlayerStateListener getPlayerStateListener() {
        // Album playback hands out the shared EMPTY listener, so no listener is supplied by the
        // caller.
        return PlayerStateListener.EMPTY;
    }

    @Override
    public PlaybackSessionValidationContext getValidationContext() {
        return PlaybackSessionValidationContext.ON_DEMAND;
    }
}
