/*
 * Defines what a playback context supplies: a metering source, a listener for player state, and
 * the kind of session validation that applies. NONE is a shared placeholder for when there is no
 * context.
 */
package com.torraria.cedar.player.internal.context;

import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.PlayerStateListener;

public interface PlaybackContext {

    /**
     * Empty player context that can be used as a "no context" value.
     */
    PlaybackContext NONE = new PlaybackContext() {

        @Override
        public MeteringSource getMeteringSource() {
            // Callers holding NONE get a null metering source and need to handle that before using
            // it.
            return null;
        }

        @Override
        public PlayerStateListener getPlayerStateListener() {
            return PlayerStateListener.EMPTY;
        }

        @Override
        public PlaybackSessionValidationContext getValidationContext() {
            // UNKNOWN matches what a station context reports when its source id is null.
            return PlaybackSessionValidationContext.UNKNOWN;
        }
    };

    public MeteringSource getMeteringSource();
    public PlayerStateListener getPlayerStateListener();
    public PlaybackSessionValidationContext getValidationContext();
}
