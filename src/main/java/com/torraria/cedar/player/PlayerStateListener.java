/*
 * Callback for playback state changes and for errors.
 */
package com.torraria.cedar.player;

import com.torraria.cedar.TorrariaError;

public interface PlayerStateListener {
    /**
     * No-op listener for callers that need a non-null listener.
     */
    PlayerStateListener EMPTY = new PlayerStateListener() {
        @Override
        public void onStateChange(PlaybackState playbackState) {
            // do nothing
        }

        @Override
        public void onError(TorrariaError error) {
            // do nothing
        }
    };

    void onStateChange(PlaybackState playbackState);
    void onError(TorrariaError error);
}
