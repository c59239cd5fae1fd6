package com.torraria.cedar.session.internal;

import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.service.AuthService;
import com.torraria.cedar.internal.service.UserService;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCachingPolicy;
import com.torraria.cedar.session.SessionCallback;
import com.torraria.cedar.session.SessionManager;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Performs the session management operations required to open and refresh a user session, creating a new {@code
 * User}.
 * <p/>
 * The class also provides methods to obtain the authorization header value to be included in calls to the
 * REST API, and to wait for a pending session refresh to be completed before using the authorization token.
 */
public final class TorrariaSessionManager implements SessionManager {

    private AuthService authService;
    private AppInfo appInfo;
    private Session session;
    private SessionSerializer serializer;
    private SessionCachingPolicy cachingPolicy;
    private UserService userService;
    /**
     * Replaced on every refresh. getSessionState blocks on it until the refresh finishes or two
     * seconds pass.
     */
    private CountDownLatch refreshLatch;
    /**
     * Time in milliseconds of the last successful user fetch; zero until one succeeds.
     */
    private long lastRefreshTime = 0;
    private List<SessionStateListener> listeners = new ArrayList<>();

    private final int maxAttempts = 2;

    /**
     * Instantiates a new Torraria session manager.
     *
     * @param cachingPolicy the caching policy used to store the session data for this session manager; if
     *                      {@code SessionCachingPolicy.NONE} is used, the session data will not be stored and no session
     *                      restoring will occur.
     * @param authService   the auth service
     * @param userService   the user service
     * @param appInfo       the app info
     */
    public TorrariaSessionManager(final SessionCachingPolicy cachingPolicy,
                                 final AuthService authService,
                                 final UserService userService,
                                 final AppInfo appInfo) {
        this.authService = authService;
        this.userService = userService;
        this.appInfo = appInfo;
        this.cachingPolicy = cachingPolicy;
        this.serializer = new SessionSerializer();

        // A missing or unreadable cache falls back to a closed session, so session is never null.
        session = serializer.deserialize(cachingPolicy.load());
        if (session == null) {
            session = new Session();
        }
    }

    /* (non-Javadoc)
     * @see SessionManager#openSession(com.torraria.cedar.session.AuthToken, com.torraria.cedar.session.SessionCallback)
     */
    @Override
    public void openSession(AuthToken authToken, SessionCallback callback) {
        // The token is checked locally before any network call; an invalid or null token fails at
        // once with AUTHENTICATION.
        if (authToken != null && authToken.isValid()) {
            userService.getUser(authorizationHeader(authToken), new UserResponseCallback(callback, authToken));
        } else {
            if (callback != null) {
                callback.onError(new TorrariaError(TorrariaError.Type.AUTHENTICATION));
            }
        }
    }

    /* (non-Javadoc)
     * @see SessionManager#closeSession()
     */
    @Override
    public void closeSession() {
        // Replacing the session with an empty one notifies listeners and overwrites the cached
        // copy.
        updateSession(new Session());
    }

    public boolean hasSession() {
        return getSessionState() != SessionState.CLOSED;
    }

    /* (non-Javadoc)
     * @see com.torraria.cedar.session.SessionManager#refreshSession(com.torraria.cedar.session.SessionCallback)
     */
    @Override
    public void refreshSession(final SessionCallback callback) {
        // A new latch is created before branching. Every path must count it down, otherwise
        // waiters block for the full timeout.
        refreshLatch = new CountDownLatch(1);

        if (session.getState() == SessionState.CLOSED) {
            refreshLatch.countDown();
            if (callback != null) {
                callback.onError(new TorrariaError(TorrariaError.Type.AUTHENTICATION));
            }
        } else {
            // Refreshing takes two steps: obtain a new token, then fetch the user with it. The
            // session changes only after both succeed.
            requestRefresh(new Callback<AuthToken>() {
                @Override
                public void success(final AuthToken authToken, final Response response) {
                    userService.getUser(authorizationHeader(authToken),
                                        new UserResponseCallback(callback, authToken));
                }

                @Override
                public void failure(final RetrofitError e) {
                    refreshLatch.countDown();
                    if (callback != null) {
                        callback.onError(new TorrariaError(e));
                    }
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see SessionManager#getSessionState()
     */
    @Override
    public SessionState getSessionState() {
        // Blocks up to two seconds while a refresh is in flight. An interruption is kept on the
        // thread and the current state is returned.
        try {
            awaitRefresh();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return session.getState();
    }

    /* (non-Javadoc)
     * @see SessionManager#isSessionOpen()
     */
    @Override
    public boolean isSessionOpen() {
        return getSessionState() == SessionState.OPEN;
    }

    /**
     * Unlike getSessionState, this does not wait for a pending refresh.
     */
    public boolean isSessionValid() {
        return session.isActive();
    }

    /**
     * Returns the value that should be used for the <code>Authorization:</code> HTTP header.
     */
    public String authorizationHeader(final AuthToken authToken) {
        return String.format("Bearer %1$s", authToken.getAccessToken());
    }

    /**
     * Returns the value that should be used for the <code>Authorization:</code> HTTP header, using the <code>AuthToken</code>
     * of the active session.
     */
    public String currentAuthorizationHeader() {
        // Reads the current token directly without waiting for a pending refresh.
        return String.format("Bearer %1$s", session.getAuthToken().getAccessToken());
    }

    /**
     * Registers a listener for changes in the session state.
     *
     * @param listener the session state listener to add
     */
    public void addListener(SessionStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /* (non-Javadoc)
     * @see SessionManager#getUser()
     */
    @Override
    public User getUser() {
        return session.getUser();
    }

    /**
     * Force the thread to wait for a session refresh to be completed
     * (but with a timeout of 2 seconds).
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public void awaitRefresh() throws InterruptedException {
        if (refreshLatch != null) {
            // The await result is ignored, so this returns after two seconds even if the refresh
            // is still running.
            refreshLatch.await(2, TimeUnit.SECONDS);
        }
    }

    /**
     * True only if a successful user fetch finished strictly after the given time in milliseconds.
     */
    public boolean wasRefreshedAfter(long lastRequestTimestamp) {
        return lastRefreshTime > lastRequestTimestamp;
    }

    /**
     * Performs the actual refresh call
     */
    private void requestRefresh(Callback<AuthToken> callback) {
        // Sends the stored refresh token together with the app key and secret.
        authService.refresh(appInfo.apiKey, appInfo.secret, session.getAuthToken().getRefreshToken(), "code",
                            "refresh_token", callback);
    }

    /**
     * Update the session data
     */
    private void updateSession(Session session) {
        // The old state is read before the session is replaced. Listeners hear the new state
        // entered and the old state exited.
        final SessionState oldState = this.session.getState();
        final SessionState newState = session.getState();
        final boolean stateChanged = oldState != newState;

        if (stateChanged) {
            notifyStateEntered(newState);
        }

        this.session = session;

        if (stateChanged) {
            notifyStateExited(oldState);
        }

        // Every update, including closing, is persisted through the caching policy.
        cachingPolicy.store(serializer.serialize(session));
    }

    private void notifyStateEntered(final SessionState state) {
        for (final SessionStateListener listener : listeners) {
            listener.onSessionStateEntered(state);
        }
    }

    private void notifyStateExited(final SessionState state) {
        for (final SessionStateListener listener : listeners) {
            listener.onSessionStateExited(state);
        }
    }

    /**
     * A Callback for the user info request
     */
    private class UserResponseCallback implements Callback<UserResponse> {

        private SessionCallback sessionCallback;
        private AuthToken authToken;

        public UserResponseCallback(SessionCallback sessionCallback, AuthToken authToken) {
            this.sessionCallback = sessionCallback;
            this.authToken = authToken;
        }

        @Override
        public void failure(RetrofitError error) {
            // The latch is null when a session is opened before any refresh has run.
            if (refreshLatch != null) {
                refreshLatch.countDown();
            }
            if (sessionCallback != null) {
                sessionCallback.onError(new TorrariaError(error));
            }
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            final User user = new User(userResponse);

            // The session and the refresh time are updated before the latch is released, so
            // waiting threads see both.
            updateSession(new Session(authToken, user));
            // Set only after a successful user fetch, never on failure.
            lastRefreshTime = System.currentTimeMillis();

            if (refreshLatch != null) {
                refreshLatch.countDown();
            }

            if (sessionCallback != null) {
                sessionCallback.onSuccess();
            }
        }
    }
}
