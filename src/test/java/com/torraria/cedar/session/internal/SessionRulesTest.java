/*
 * Exercises session handling under Robolectric: restoring a cached session at registration, how
 * AuthorizedRequest acts for each session state and on 401 and network failures, how
 * RetrofitErrors map to TorrariaError types, when tokens and sessions count as expired, and how
 * the default caching policy stores sessions. Most tests build a TorrariaSessionManager over a
 * ServiceModule, seed it with a serialized session through a fixed caching policy, and run a
 * StreamRequest. Its attempt count and first outcome show whether the stream call ran, was
 * replayed or was never made. Refresh counts are read from the log of the server TestHost starts.
 */
package com.torraria.cedar.session.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.TestHost;
import com.torraria.cedar.Torraria;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.service.AuthService;
import com.torraria.cedar.internal.service.ServiceModule;
import com.torraria.cedar.player.internal.data.Streams;
import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCachingPolicy;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @BeforeClass
    public static void stub() throws Exception {
        TestHost.startStub();
    }

    /**
     * Turns a token into the serialized form a caching policy returns, paired with an empty User.
     */
    private static String cached(AuthToken token) {
        return new SessionSerializer().serialize(new Session(token, new User()));
    }

    /**
     * Its store does nothing and its load always returns the given string, so a manager built on
     * it starts from that session and later stores don't change what loads.
     */
    private static SessionCachingPolicy cache(final String serialized) {
        return new SessionCachingPolicy() {
            @Override
            public void store(String serializedSession) {
            }

            @Override
            public String load() {
                return serialized;
            }
        };
    }

    /** A stream request through AuthorizedRequest, as the player's fetcher makes it. */
    private static class StreamRequest extends AuthorizedRequest<Streams> {
        final ServiceModule module;
        final TorrariaSessionManager sessions;
        /**
         * Counts calls of onSessionValid, that is, how many times the stream request was actually
         * sent.
         */
        int attempts;
        /**
         * Callbacks may arrive off the test thread, hence the synchronized list; the first entry
         * is a stream URL on success or an error type on failure.
         */
        final List<Object> outcome = Collections.synchronizedList(new ArrayList<>());

        StreamRequest(ServiceModule module, TorrariaSessionManager sessions) {
            super(sessions);
            this.module = module;
            this.sessions = sessions;
        }

        @Override
        protected void onSessionValid() {
            attempts++;
            // The request passes itself as the Retrofit callback, so both success and failures,
            // through AuthorizedRequest's handling, come back to this object.
            module.getStreamsService().getStreams("tra.1", "AAC", 192, this);
        }

        @Override
        protected void onError(TorrariaError error, RetrofitError retrofitError) {
            outcome.add(error.type);
        }

        @Override
        public void success(Streams streams, Response response) {
            outcome.add(streams.streams.get(0).url);
        }

        Object await() throws InterruptedException {
            // Waits until some outcome is recorded and returns only the first one.
            TestHost.await("the request's outcome", () -> !outcome.isEmpty());
            return outcome.get(0);
        }
    }

    /**
     * A null auth service means the module's own, which talks to the server; a test can pass its
     * own to control how refreshes fail.
     */
    private static StreamRequest request(SessionCachingPolicy cache, AuthService auth) {
        ServiceModule module = new ServiceModule();
        TorrariaSessionManager sessions = new TorrariaSessionManager(cache, auth == null ? module.getAuthService() : auth,
                module.getUserService(), new AppInfo(TestHost.KEY, TestHost.SECRET));
        module.setSessionManager(sessions);
        return new StreamRequest(module, sessions);
    }

    @Test
    public void registerRestoresTheCachedSessionAndRefreshesIt() throws Exception {
        // Writes a session with a valid token into the app's default cache before register, so
        // registration restores it instead of starting closed.
        new DefaultSessionCachingPolicy(TestHost.app()).store(cached(new AuthToken("tok-paying", "ref-paying", 3600)));
        Torraria torraria = Torraria.register(TestHost.app(), TestHost.KEY, TestHost.SECRET);
        // The user id is only expected after the refresh the server answers, so waiting on it
        // waits for the refresh; the log then shows the token POST carrying the app key.
        TestHost.await("the refreshed user", () -> "usr.1001".equals(torraria.getSessionManager().getUser().getId()));
        assertTrue(TestHost.stubLog().contains("POST /oauth/access_token client_id=stub-app-key"));
        assertEquals(SessionState.OPEN, torraria.getSessionManager().getSessionState());
    }

    @Test
    public void authorizedRequestsKeepTheSessionValid() throws Exception {
        // The URL the server gives for tra.1 at 192, the bitrate every StreamRequest asks for.
        String media = "http://localhost:8080/media/tra.1-192.m4a";

        // OPEN runs at once.
        StreamRequest open = request(cache(cached(new AuthToken("tok-paying", "ref-paying", 3600))), null);
        open.execute();
        // Checked before await: with an open session the call is made during execute itself.
        assertEquals(1, open.attempts);
        assertEquals(media, open.await());

        // CLOSED fails without a call.
        StreamRequest closed = request(SessionCachingPolicy.NONE, null);
        closed.execute();
        assertEquals(TorrariaError.Type.AUTHENTICATION, closed.await());
        // A closed session fails with AUTHENTICATION and onSessionValid never runs.
        assertEquals(0, closed.attempts);

        // EXPIRED refreshes first.
        StreamRequest expired = request(cache(cached(new AuthToken("tok-paying", "ref-paying", 0))), null);
        // The token was built with a lifetime of 0, so a short sleep puts the clock past its
        // expiry; the refresh count is read just before execute so exactly one new token POST can
        // be checked.
        Thread.sleep(5);
        int refreshes = count(TestHost.stubLog(), "POST /oauth/access_token");
        expired.execute();
        assertEquals(media, expired.await());
        assertEquals(refreshes + 1, count(TestHost.stubLog(), "POST /oauth/access_token"));
        assertEquals(1, expired.attempts);

        // A 401 refreshes once and replays.
        StreamRequest stale = request(cache(cached(new AuthToken("tok-stale", "ref-paying", 3600))), null);
        stale.execute();
        assertEquals(media, stale.await());
        // The stale token draws a 401 on the first call; one refresh and one replay make two
        // attempts.
        assertEquals(2, stale.attempts);

        // A server that keeps answering 401, as to a revoked token, gets one refresh and one replay.
        StreamRequest revoked = new StreamRequest(open.module, open.sessions) {
            @Override
            protected void onSessionValid() {
                attempts++;
                final StreamRequest self = this;
                module.getUserService().getUser("Bearer tok-revoked", new Callback<UserResponse>() {
                    @Override
                    public void success(UserResponse user, Response response) {
                        outcome.add("user");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        self.failure(error);
                    }
                });
            }
        };
        revoked.execute();
        assertEquals(TorrariaError.Type.AUTHENTICATION, revoked.await());
        // Two attempts means one replay after the refresh, not a loop, before AUTHENTICATION is
        // reported.
        assertEquals(2, revoked.attempts);

        // An interrupted wait for a refresh fails the request without running it.
        StreamRequest interrupted = new StreamRequest(open.module, open.sessions);
        // The flag is set before execute so any wait inside it is interrupted at once.
        Thread.currentThread().interrupt();
        interrupted.execute();
        // Thread.interrupted both checks that the flag is still set and clears it, so later steps
        // and tests don't run interrupted.
        assertTrue(Thread.interrupted());
        // Checked without await because the outcome is recorded during execute, and exactly once.
        assertEquals(Collections.singletonList(TorrariaError.Type.UNKNOWN), interrupted.outcome);
        assertEquals(0, interrupted.attempts);

        // A refresh the server refuses closes the session.
        StreamRequest refused = request(cache(cached(new AuthToken("tok-paying", "ref-bad", 0))), null);
        Thread.sleep(5);
        refused.execute();
        assertEquals(TorrariaError.Type.AUTHENTICATION, refused.await());
        assertEquals(0, refused.attempts);
        // The server refuses this refresh token, so the stream call is never made and the manager
        // ends CLOSED.
        assertEquals(SessionState.CLOSED, refused.sessions.getSessionState());
    }

    @Test
    public void aNetworkFailureIsRetriedOnceAndKeepsTheSession() throws Exception {
        final int[] refreshes = {0};
        // Counts refresh attempts and fails each with a network error, as an unreachable server
        // would.
        AuthService offline = (clientId, secret, refreshToken, responseType, grantType, callback) -> {
            refreshes[0]++;
            callback.failure(RetrofitError.networkError("http://localhost:8080/oauth/access_token", new IOException("down")));
        };
        ServiceModule module = new ServiceModule();
        TorrariaSessionManager sessions = new TorrariaSessionManager(cache(cached(new AuthToken("tok-paying", "ref-paying", 0))),
                offline, module.getUserService(), new AppInfo(TestHost.KEY, TestHost.SECRET));
        module.setSessionManager(sessions);
        Thread.sleep(5);
        StreamRequest request = new StreamRequest(module, sessions);
        request.execute();
        assertEquals(TorrariaError.Type.NETWORK, request.await());
        // Two refreshes means the failed refresh was retried once, and the session stays EXPIRED
        // rather than CLOSED, so a later request can try to refresh again.
        assertEquals(2, refreshes[0]);
        assertEquals(SessionState.EXPIRED, sessions.getSessionState());
    }

    private static int count(String text, String what) {
        // Pattern.quote makes "." and the rest match literally, and limit -1 keeps trailing empty
        // pieces so a match at the very end still counts: "aXbX" split on "X" gives three pieces,
        // so two matches.
        return text.split(Pattern.quote(what), -1).length - 1;
    }

    private static RetrofitError httpError(int status) {
        String url = "http://localhost:8080/v2.0/streams";
        // The HTTP error has the given status, no headers and body "{}"; the remaining arguments
        // are null.
        return RetrofitError.httpError(url, new Response(url, status, "", new ArrayList<Header>(), new TypedString("{}")),
                null, null);
    }

    @Test
    public void errorsMapFromTheStatus() {
        // 401, 403 and 404 map one to one, 503 counts as NETWORK, and any other status such as 418
        // gives UNKNOWN while its status code and body are kept.
        assertEquals(TorrariaError.Type.AUTHENTICATION, new TorrariaError(httpError(401)).type);
        assertEquals(TorrariaError.Type.AUTHORIZATION, new TorrariaError(httpError(403)).type);
        assertEquals(TorrariaError.Type.RESOURCE_NOT_FOUND, new TorrariaError(httpError(404)).type);
        assertEquals(TorrariaError.Type.NETWORK, new TorrariaError(httpError(503)).type);
        assertEquals(TorrariaError.Type.UNKNOWN, new TorrariaError(httpError(418)).type);
        assertEquals(418, new TorrariaError(httpError(418)).httpStatusCode);

        assertEquals("{}", new TorrariaError(httpError(418)).responseBody);

        TorrariaError offline = new TorrariaError(RetrofitError.networkError("http://localhost", new IOException()));
        assertEquals(TorrariaError.Type.NETWORK, offline.type);
        // A network error has no response; the test expects type NETWORK with a status code of 404
        // for it, while an unexpected error maps to UNKNOWN.
        assertEquals(404, offline.httpStatusCode);
        assertEquals(TorrariaError.Type.UNKNOWN,
                new TorrariaError(RetrofitError.unexpectedError("http://localhost", new IllegalStateException())).type);
    }

    @Test
    public void sessionsExpireWithTheirToken() {
        AuthToken token = new AuthToken("a", "r", 60);
        // expiresBefore is true only for a time strictly after the expiry time, so the expiry
        // instant itself still counts as not expired.
        assertFalse(token.expiresBefore(token.getExpiryTimeInMilis()));
        assertTrue(token.expiresBefore(token.getExpiryTimeInMilis() + 1));
        assertTrue(token.isValid());
        // A token without a refresh token is invalid, as is AuthToken.EMPTY.
        assertFalse(new AuthToken("a", null, 60).isValid());
        assertFalse(AuthToken.EMPTY.isValid());

        // Session state follows the token: 60 seconds left gives OPEN, a negative lifetime
        // EXPIRED, no token at all CLOSED.
        assertEquals(SessionState.OPEN, new Session(token, new User()).getState());
        assertEquals(SessionState.EXPIRED, new Session(new AuthToken("a", "r", -1), new User()).getState());
        assertEquals(SessionState.CLOSED, new Session(null, new User()).getState());
    }

    @Test
    public void theCachedSessionIsEncryptedAndAnUnreadableOneIsClosed() {
        DefaultSessionCachingPolicy policy = new DefaultSessionCachingPolicy(TestHost.app());
        policy.store(cached(new AuthToken("tok-secret", "ref-secret", 3600)));
        // The stored text must not contain the raw token, yet a manager built on the policy
        // restores it; the null services are not needed for restoring.
        assertFalse(policy.load().contains("tok-secret"));
        TorrariaSessionManager restored = new TorrariaSessionManager(policy, null, null, new AppInfo("k", "s"));
        assertEquals(SessionState.OPEN, restored.getSessionState());
        assertEquals("Bearer tok-secret", restored.currentAuthorizationHeader());

        // Text that can't be read as a session, and a stored null that loads as null, both leave a
        // new manager CLOSED.
        policy.store("not a session");
        assertEquals(SessionState.CLOSED, new TorrariaSessionManager(policy, null, null, new AppInfo("k", "s")).getSessionState());
        policy.store(null);
        assertNull(policy.load());
        assertEquals(SessionState.CLOSED, new TorrariaSessionManager(policy, null, null, new AppInfo("k", "s")).getSessionState());
    }
}
