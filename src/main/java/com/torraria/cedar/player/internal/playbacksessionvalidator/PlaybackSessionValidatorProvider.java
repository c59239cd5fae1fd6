/*
 * Builds both validators once, then hands out one of them on each request according to the current
 * user session.
 */
package com.torraria.cedar.player.internal.playbacksessionvalidator;

import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.service.PlaybackSessionService;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

public class PlaybackSessionValidatorProvider {

    private PlaybackSessionValidator standardValidator;
    private PlaybackSessionValidator emptyValidator;
    private TorrariaSessionManager sessionManager;

    public PlaybackSessionValidatorProvider(final PlaybackSessionService playbackSessionService,
                                            final TorrariaSessionManager sessionManager,
                                            final AppInfo appInfo) {
        this.sessionManager = sessionManager;

        // Constructing the standard validator registers it as a session state listener, so each
        // provider adds one listener to the manager.
        standardValidator = new StandardPlaybackSessionValidator(playbackSessionService, sessionManager, appInfo);
        emptyValidator = new EmptyPlaybackSessionValidator();
    }

    /**
     * Reads isSessionValid on every call, so the choice follows the live session: an OPEN session
     * whose token has not expired gets the standard validator, and a closed or expired session
     * gets the empty one.
     */
    public PlaybackSessionValidator getValidator() {
        PlaybackSessionValidator validator;

        if (sessionManager.isSessionValid()) {
            validator = standardValidator;
        } else {
            validator = emptyValidator;
        }

        return validator;
    }
}
