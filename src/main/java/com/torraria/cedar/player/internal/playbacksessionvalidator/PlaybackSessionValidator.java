/*
 * Contract for checking a track against a playback session; only failures are reported through the
 * callback, and a success produces no call.
 */
package com.torraria.cedar.player.internal.playbacksessionvalidator;

import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.player.internal.context.PlaybackSessionValidationContext;

public interface PlaybackSessionValidator {

    interface ValidationCallback {
        void onValidationFailed(TorrariaError error);
    }

    void validate(String trackId, PlaybackSessionValidationContext context, ValidationCallback callback);

}
