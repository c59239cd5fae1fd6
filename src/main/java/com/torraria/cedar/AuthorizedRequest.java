package com.torraria.cedar;

import com.torraria.cedar.session.SessionCallback;
import com.torraria.cedar.session.SessionManager;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Provides a wrapper for the execution of requests that need authorization.
 * These requests will be executed after ensuring that a valid session exists.
 * @param <T> The resulting type of the resource you're requesting. Can be set
 *            to Void for endpoints that don't return a response body.
 */
public abstract class AuthorizedRequest<T> implements Callback<T> {
    private TorrariaSessionManager sessionManager;
    /**
     * Set when the request starts under an open session; failure() compares it with the last
     * refresh so each attempt triggers at most one refresh.
     */
    private long lastSessionTime;
    /**
     * Set by the first 401, so a 401 after the refresh or replay goes to onError.
     */
    private boolean replayed;

    public AuthorizedRequest(SessionManager sessionManager) {
        // Any SessionManager passed in must be a TorrariaSessionManager, or this cast throws
        // ClassCastException.
        this.sessionManager = (TorrariaSessionManager) sessionManager;
    }

    /**
     * Since session refreshes are asynchronous and there can be multiple API
     * calls being made at the same time that require a valid session, this
     * call will ensure that a session is valid (if available) before doing
     * a request.
     */
    public final void execute() {
        try {
            // Ensure that any current session request has been resolved.
            sessionManager.awaitRefresh();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            onError(new TorrariaError(TorrariaError.Type.UNKNOWN), null);
            return;
        }

        // Only OPEN runs the request at once; EXPIRED defers it until a refresh finishes, and
        // CLOSED fails it with AUTHENTICATION.
        switch (sessionManager.getSessionState()) {
            case OPEN:
                // We have a valid session, so do the request!
                lastSessionTime = System.currentTimeMillis();
                onSessionValid();
                break;
            case EXPIRED:
                // We detected an expired token so refresh the session,
                // retrying once on a network error.
                refreshSession(true);
                break;
            case CLOSED:
                // There is no valid session, so terminate the request fast!
                onError(new TorrariaError(TorrariaError.Type.AUTHENTICATION), null);
                break;
            default:
                break;
        }
    }

    /**
     * Gets the authorization bearer that should be used for this request.
     * @return The Authorization header value (ie. Bearer [jwt token])
     */
    public final String getAuthorizationBearer() {
        return sessionManager.currentAuthorizationHeader();
    }

    /**
     * Implements the parent failure method, but instead will transform the
     * error into a TorrariaError and forward it to the concrete classes.
     * @param retrofitError The RetrofitError returned for the failed request.
     */
    @Override
    public final void failure(RetrofitError retrofitError) {
        // Only a first 401 leads to a refresh or a replay; every other error, and a 401 after
        // them, goes straight to onError.
        TorrariaError error = new TorrariaError(retrofitError);
        if (error.type == TorrariaError.Type.AUTHENTICATION && !replayed) {
            replayed = true;
            if (sessionManager.wasRefreshedAfter(lastSessionTime)) {
                // If we have already tried to refresh it, don't do it again.
                // instead, just redo the request and allow it to fail
                // since it looks like the new session is valid also.
                onSessionValid();
            } else {
                // Refresh the session since this call failed because of a
                // session error.
                refreshSession(false);
            }
        } else {
            // Let the concrete classes handle the other errors.
            onError(error, retrofitError);
        }
    }

    /**
     * Starts a session refresh call asynchronously.
     * @param shouldRetry In case of a network error, if true the refresh
     *                    session request will be sent an additional time.
     */
    private void refreshSession(boolean shouldRetry) {
        // Queue up the request that will need authorization, it will get
        // executed once the session has been refreshed.
        sessionManager.refreshSession(new RefreshSessionCallback(shouldRetry));
    }

    /**
     * Gets called when we have a valid session and we can go ahead and execute
     * a request.
     */
    protected abstract void onSessionValid();

    /**
     * Called when an error occurs. If a RetrofitError is returned, it provides
     * an additional chance to extract the error message from the body content.
     */
    protected abstract void onError(TorrariaError error, RetrofitError retrofitError);

    /**
     * Callback used when the session is being refreshed. It is here that
     * the original AuthorizedRequest will be resumed.
     */
    private class RefreshSessionCallback implements SessionCallback {
        private boolean shouldRetry = true;

        /**
         * True only for the refresh started from execute(); the retry passes false, so a network
         * failure is retried at most once.
         */
        public RefreshSessionCallback(boolean shouldRetry) {
            this.shouldRetry = shouldRetry;
        }

        @Override
        public void onSuccess() {
            onSessionValid();
        }

        @Override
        public void onError(TorrariaError error) {
            // A network failure leaves the session as it is so a later request can still refresh
            // it; any other refresh failure closes it.
            if (error.type == TorrariaError.Type.NETWORK && shouldRetry) {
                // Retry the session refresh (once)
                refreshSession(false);
            } else {
                if (error.type != TorrariaError.Type.NETWORK) {
                    // If we couldn't refresh the session, we have to close it.
                    sessionManager.closeSession();
                }

                AuthorizedRequest.this.onError(error, null);
            }
        }
    }
}
