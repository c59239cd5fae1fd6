/*
 * Takes one session manager through a failed open, a successful open and a close. At each step it
 * checks the manager's state, its user, the listener's enter and exit records, the cached session
 * and the command sent to the playback service. The steps share one manager and one listener, so
 * every assertion on the lists depends on all the transitions before it.
 */
package com.torraria.cedar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.User;
import com.torraria.cedar.session.internal.DefaultSessionCachingPolicy;
import com.torraria.cedar.session.internal.SessionStateListener;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    @Test
    public void opensWithAStandInTokenCachesItAndCloses() throws Exception {
        TorrariaSessionManager sessions = (TorrariaSessionManager) TestHost.register().getSessionManager();
        List<SessionState> entered = new ArrayList<>();
        List<SessionState> exited = new ArrayList<>();
        sessions.addListener(new SessionStateListener() {
            @Override
            public void onSessionStateEntered(SessionState state) {
                entered.add(state);
            }

            @Override
            public void onSessionStateExited(SessionState state) {
                exited.add(state);
            }
        });

        // A token the server never issued fails with AUTHENTICATION, and the error keeps the
        // response body as text.
        TorrariaError error = TestHost.openSession(sessions, new AuthToken("tok-never-issued", "ref-none", 3600));
        assertEquals(TorrariaError.Type.AUTHENTICATION, error.type);
        assertEquals("{\"error\":\"invalid token\"}", error.responseBody);
        // A failed open changes no state, which is why the lists later hold only the transitions
        // of the successful open and the close.
        assertEquals(SessionState.CLOSED, sessions.getSessionState());

        assertNull(TestHost.openSession(sessions, new AuthToken("tok-paying", "ref-paying", 3600)));
        User user = sessions.getUser();
        assertEquals("usr.1001", user.getId());
        assertEquals(User.Subscription.PAYING, user.getSubscriptionState());
        assertEquals("PREMIUM", user.getTierCode());
        assertEquals(true, user.canPlayFullTrack());
        assertEquals(SessionState.OPEN, sessions.getSessionState());
        assertEquals(List.of(SessionState.OPEN), entered);
        assertEquals(List.of(SessionState.CLOSED), exited);
        // Built with null services, so its user can come only from the session that
        // DefaultSessionCachingPolicy stored when the open succeeded.
        TorrariaSessionManager restored = new TorrariaSessionManager(new DefaultSessionCachingPolicy(TestHost.app()),
                null, null, new AppInfo(TestHost.KEY, TestHost.SECRET));
        assertEquals("usr.1001", restored.getUser().getId());

        sessions.closeSession();
        assertEquals(SessionState.CLOSED, sessions.getSessionState());
        // Closing adds CLOSED to entered and OPEN to exited, after the records of the open.
        assertEquals(List.of(SessionState.OPEN, SessionState.CLOSED), entered);
        assertEquals(List.of(SessionState.CLOSED, SessionState.OPEN), exited);
        // closeSession also started the playback service with a stop command, which Robolectric
        // recorded instead of running.
        Intent stop = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals("stop", stop.getStringExtra("com.torraria.player.COMMAND"));
    }
}
