/*
 * Receives session state transitions; the manager calls entered with the new state before it swaps
 * sessions and exited with the old state after, and NO_OP ignores both.
 */
package com.torraria.cedar.session.internal;

import com.torraria.cedar.session.SessionState;

/**
 * Listener interface for receiving notifications about session state transitions
 */
public interface SessionStateListener {

    void onSessionStateEntered(SessionState state);

    void onSessionStateExited(SessionState state);

    public static final SessionStateListener NO_OP = new SessionStateListener() {
        @Override
        public void onSessionStateEntered(SessionState state) {}

        @Override
        public void onSessionStateExited(SessionState state) {}
    };
}
