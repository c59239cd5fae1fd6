/*
 * Used when no user session is valid: validate returns at once and never reports a failure.
 */
package com.torraria.cedar.player.internal.playbacksessionvalidator;

import com.torraria.cedar.player.internal.context.PlaybackSessionValidationContext;

class EmptyPlaybackSessionValidator implements PlaybackSessionValidator {
    @Override
    public void validate(final String trackId, final PlaybackSessionValidationContext context, final ValidationCallback callback) { }
}
