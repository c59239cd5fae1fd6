/*
 * Public operations to open, refresh and close a user session and to read its state and user.
 */
package com.torraria.cedar.session;

public interface SessionManager {

    void openSession(AuthToken authToken, SessionCallback callback);

    void refreshSession(SessionCallback callback);

    void closeSession();

    SessionState getSessionState();

    boolean isSessionOpen();

    User getUser();
}
