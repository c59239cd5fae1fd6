/*
 * Builds a playback context for a container id. The id must pass ContentIdValidator before a
 * metering source is made from it. The context returns the shared empty state listener and always
 * uses the on-demand validation kind.
 */
package com.torraria.cedar.player.internal.context;

import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.PlayerStateListener;

public class ContainerPlaybackContext implements PlaybackContext {

    private MeteringSource meteringSource;

    public ContainerPlaybackContext(String containerId) {

        // Rejects null and any id that is not an album, "unknown" or playlist id. For example,
        // "pp.x" passes, while "ps.x" throws before a metering source is created.
        if (!ContentIdValidator.isValidContentId(containerId))
        {
            throw new IllegalArgumentException("Invalid container id");
        }

        this.meteringSource = new MeteringSource(containerId);
    }

    @Override
    public MeteringSource getMeteringSource() {
        return this.meteringSource;
    }

    @Override
    public PlayerStateListener getPlayerStateListener() {
        return PlayerStateListener.EMPTY;
    }

    @Override
    public PlaybackSessionValidationContext getValidationContext() {
        return PlaybackSessionValidationContext.ON_DEMAND;
    }
}
