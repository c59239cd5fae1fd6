/*
 * Checks a track against a server playback session inside an authorized request, fetching a
 * session when none is cached and then validating the track with that session's id. The fetched
 * Sessions object is held in a field shared by every validate call, so later calls skip the fetch.
 * A 404 drops the cache and fetches once more; other non-network errors and invalid responses
 * report TRACK_VALIDATION_FAILED.
 */
package com.torraria.cedar.player.internal.playbacksessionvalidator;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.service.PlaybackSessionService;
import com.torraria.cedar.player.internal.context.PlaybackSessionValidationContext;
import com.torraria.cedar.player.internal.data.Sessions;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.session.internal.SessionStateListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class StandardPlaybackSessionValidator implements PlaybackSessionValidator, SessionStateListener {

    private PlaybackSessionService playbackSessionService;
    private TorrariaSessionManager sessionManager;
    /**
     * Cached server session, shared across requests; null means the next request fetches before it
     * validates.
     */
    private Sessions sessions;
    private AppInfo appInfo;

    public StandardPlaybackSessionValidator(final PlaybackSessionService playbackSessionService,
                                            final TorrariaSessionManager sessionManager,
                                            final AppInfo appInfo) {
        this.playbackSessionService = playbackSessionService;
        this.sessionManager = sessionManager;
        // Registers during construction so that session state changes can clear the cached
        // session.
        sessionManager.addListener(this);

        this.appInfo = appInfo;
    }

    private boolean isNotFoundError(final TorrariaError error) {
        return error.httpStatusCode == 404;
    }

    @Override
    public void validate(final String trackId, final PlaybackSessionValidationContext context, final ValidationCallback callback) {
        new AuthorizedRequest<Sessions>(sessionManager) {

            // Per-request retry budget: one 404 triggers a re-fetch, and a second 404 falls
            // through to the failure branches.
            int retryCount = 1;

            @Override
            protected void onSessionValid() {
                // With a cached session the fetch is skipped and the track is validated directly.
                if (sessions == null) {
                    fetchSession(this);
                } else {
                    validateSession(this);
                }
            }

            @Override
            protected void onError(final TorrariaError error, final RetrofitError retrofitError) {
                // Trace: a cached session gets a 404, retryCount goes from 1 to 0, the cache
                // clears, and the fetch and validate run again; a second 404 then reaches the
                // failure branch.
                if (isNotFoundError(error) && retryCount > 0) {
                    retryCount--;
                    // The cached session is stale, so the fetched one replaces it.
                    sessions = null;
                    fetchSession(this);
                } else if (error.type != TorrariaError.Type.NETWORK) {
                    callback.onValidationFailed(new TorrariaError(TorrariaError.Type.TRACK_VALIDATION_FAILED));
                }
            }

            public void handleSessionResponse(final Sessions responseSessions, final Response r) {
                if (responseSessions != null && responseSessions.session.valid) {
                    // A valid response while the cache is already set ends the chain with no call,
                    // which is how a successful validation finishes; a fresh fetch instead fills
                    // the cache and goes on to validate the track.
                    if (sessions == null) {
                        sessions = responseSessions;
                        validateSession(this);
                    }
                } else {
                    sessions = null;
                    callback.onValidationFailed(new TorrariaError(TorrariaError.Type.TRACK_VALIDATION_FAILED));
                }
            }

            private void fetchSession(Callback<Sessions> callback) {
                playbackSessionService.getSession(appInfo.apiKey, callback);
            }

            private void validateSession(Callback<Sessions> callback) {
                playbackSessionService.validateSession(appInfo.apiKey, sessions.session.sessionId, trackId,
                                                            context.value, callback);
            }

            @Override
            public void success(Sessions sessions, Response response) {
                handleSessionResponse(sessions, response);
            }
        }.execute();
    }

    @Override
    public void onSessionStateEntered(final SessionState state) { }

    /**
     * The manager passes the old state to this method, so this clears the cache when the user
     * session leaves CLOSED, before the new session validates.
     */
    @Override
    public void onSessionStateExited(final SessionState state) {
        if (state == SessionState.CLOSED) {
            sessions = null;
        }
    }
}
