/*
 * Builds a station playback context that meters under the station id, passing true as the second
 * MeteringSource argument. It returns the caller's state listener unchanged. The validation kind
 * is not stored; it is worked out from the metering source id on each call.
 */
package com.torraria.cedar.player.internal.context;

import com.torraria.cedar.internal.logging.MeteringSource;
import com.torraria.cedar.player.PlayerStateListener;

public class StationPlaybackContext implements PlaybackContext {

    private PlayerStateListener playerStateListener;
    private MeteringSource meteringSource;

    public StationPlaybackContext(String stationId, PlayerStateListener playerStateListener) {

        this.meteringSource = new MeteringSource(stationId, true);
        // The listener is kept exactly as given, null included, and is returned as is by
        // getPlayerStateListener.
        this.playerStateListener = playerStateListener;
    }

    @Override
    public MeteringSource getMeteringSource() {
        return meteringSource;
    }

    @Override
    public PlayerStateListener getPlayerStateListener() {
        return playerStateListener;
    }

    @Override
    public PlaybackSessionValidationContext getValidationContext() {
        // A null source id gives UNKNOWN. For example, "PS.42" lowercases to "ps.42" and gives
        // BASIC_RADIO, while "st.42" gives PREM_RADIO.
        if (meteringSource.getSourceId() == null)
        {
            return PlaybackSessionValidationContext.UNKNOWN;
        }
        if (isBasicRadio(meteringSource.getSourceId()))
        {
            return PlaybackSessionValidationContext.BASIC_RADIO;
        }
        return PlaybackSessionValidationContext.PREM_RADIO;
    }

    private static boolean isBasicRadio(String sourceId)
    {
        return sourceId.toLowerCase().startsWith("ps.");
    }
}
