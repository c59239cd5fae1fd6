/*
 * Holds the auth token, user and state of one session, and lets the state decay from OPEN to
 * EXPIRED once the token's lifetime passes.
 */
package com.torraria.cedar.session.internal;

import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.User;

import java.io.Serializable;

/**
 * POJO representing session state
 */
public final class Session implements Serializable {

    private static final long serialVersionUID = -4559568119487679513L;

    /**
     * setAuthToken replaces a null token with EMPTY, so token getters need no null check.
     */
    private AuthToken authToken = AuthToken.EMPTY;
    private SessionState state;
    private User user;

    public Session() {
        setAuthToken(null);
        user = new User();
    }

    public Session(final AuthToken authToken, final User user) {
        setAuthToken(authToken);
        this.user = user;
    }

    public SessionState getState() {
        // The change to EXPIRED is stored and nothing here sets OPEN again, so an expired session
        // stays expired until it is replaced.
        if (state == SessionState.OPEN && authToken.hasExpired()) {
            state = SessionState.EXPIRED;
        }

        return state;
    }

    private boolean isStateOpen() {
        return getState() == SessionState.OPEN;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public User getUser() {
        return user;
    }

    /**
     * Only OPEN counts, and reading it may also flip the state to EXPIRED.
     */
    public boolean isActive() {
        return isStateOpen();
    }

    private void setAuthToken(final AuthToken authToken) {
        if (authToken == null) {
            state = SessionState.CLOSED;
            this.authToken = AuthToken.EMPTY;
        } else {
            state = SessionState.OPEN;
            this.authToken = authToken;
        }
    }
}
