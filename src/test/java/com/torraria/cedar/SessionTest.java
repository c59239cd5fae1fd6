package com.torraria.cedar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCallback;
import com.torraria.cedar.session.SessionManager;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    /** Opens a session and returns the callback's error, null on success. */
    static TorrariaError open(SessionManager sessions, AuthToken token) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        sessions.openSession(token, new SessionCallback() {
            @Override
            public void onSuccess() {
                outcome.set("ok");
            }

            @Override
            public void onError(TorrariaError error) {
                outcome.set(error);
            }
        });
        TestHost.await("the session callback", () -> outcome.get() != null);
        return outcome.get() instanceof TorrariaError ? (TorrariaError) outcome.get() : null;
    }

    @Test
    public void opensWithAStandInTokenAndRefusesAnUnknownOne() throws Exception {
        SessionManager sessions = TestHost.register().getSessionManager();

        TorrariaError error = open(sessions, new AuthToken("tok-never-issued", "ref-none", 3600));
        assertEquals(TorrariaError.Type.AUTHENTICATION, error.type);
        assertEquals(SessionState.CLOSED, sessions.getSessionState());

        assertNull(open(sessions, new AuthToken("tok-paying", "ref-paying", 3600)));
        User user = sessions.getUser();
        assertEquals("usr.1001", user.getId());
        assertEquals(User.Subscription.PAYING, user.getSubscriptionState());
        assertEquals("PREMIUM", user.getTierCode());
        assertEquals(SessionState.OPEN, sessions.getSessionState());
    }
}
