package com.torraria.cedar;

import android.content.Context;

import com.torraria.cedar.internal.AppInfo;
import com.torraria.cedar.internal.logging.Logger;
import com.torraria.cedar.internal.service.ServiceModule;
import com.torraria.cedar.internal.storage.Storage;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.internal.TorrariaTrackPlayer;
import com.torraria.cedar.player.internal.playbackfetcher.PlaybackFetcherProvider;
import com.torraria.cedar.player.internal.playbacksessionvalidator.PlaybackSessionValidatorProvider;
import com.torraria.cedar.session.SessionCachingPolicy;
import com.torraria.cedar.session.SessionManager;
import com.torraria.cedar.session.SessionState;
import com.torraria.cedar.session.internal.DefaultSessionCachingPolicy;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.session.internal.SessionStateListener;
import com.torraria.cedar.station.StationPlayer;
import com.torraria.cedar.station.internal.TorrariaStationPlayer;

/**
 * Singleton entry point for all interaction with the Torraria API,
 * acts as a factory to build all service objects.
 *
 * SDK users need to first call the register() method and then retrieve the
 * singleton object by using the getInstance() static method.
 *
 */
public final class Torraria {

    public static final String version = "Android 1.1.0";

    /**
     * Set once by register(); getInstance() returns null until then.
     */
    private static Torraria instance;

    private final ServiceModule serviceModule;
    private final AppInfo appInfo;
    private final TorrariaSessionManager sessionManager;
    private final Logger logger;
    private final Storage storage;
    private final TorrariaTrackPlayer trackPlayer;

    /**
     * A second call throws, so the singleton and its session manager are built only once.
     */
    public static Torraria register(Context context, String apiKey, String secret, SessionCachingPolicy sessionCachingPolicy) throws IllegalStateException {
        if (instance != null) {
            throw new IllegalStateException("Torraria instance already registered");
        }

        // Nulls are rejected before construction, so no partly built instance is ever stored.
        if (apiKey == null) throw new NullPointerException(String.format("%s can't be null!", "Api key"));
        if (secret == null) throw new NullPointerException(String.format("%s can't be null!", "Secret"));
        if (sessionCachingPolicy == null) throw new NullPointerException(String.format("%s can't be null!", "Session caching policy"));

        instance = new Torraria(context, apiKey, secret, sessionCachingPolicy);

        return instance;
    }

    /**
     * Uses the default caching policy, built from the same context.
     */
    public static Torraria register(Context context, String apiKey, String secret) throws IllegalStateException {
        return register(context, apiKey, secret, new DefaultSessionCachingPolicy(context));
    }

    public static Torraria getInstance() {
        return instance;
    }

    private Torraria(Context context, String apiKey, String secret, SessionCachingPolicy sessionCachingPolicy) {
        serviceModule = new ServiceModule();
        appInfo = new AppInfo(apiKey, secret);
        // Long-lived objects get the application context rather than the caller's context.
        Context applicationContext = context.getApplicationContext();

        // Create the session manager
        sessionManager = new TorrariaSessionManager(sessionCachingPolicy,
                                                   serviceModule.getAuthService(),
                                                   serviceModule.getUserService(),
                                                   appInfo);
        // sessionListener is a field initializer, so it already exists here even though it is
        // declared further down.
        sessionManager.addListener(sessionListener);
        serviceModule.setSessionManager(sessionManager);
        // A cached session is refreshed at startup with no callback; its outcome reaches the app
        // only through session state changes.
        if (sessionManager.hasSession()) {
            sessionManager.refreshSession(null);
        }

        // Setup the objects needed for the player
        storage = Storage.getInstance(applicationContext);
        logger = new Logger(applicationContext, serviceModule.getLoggingService(), sessionManager, storage.getEventStorage());
        PlaybackSessionValidatorProvider playbackSessionValidatorProvider = new PlaybackSessionValidatorProvider(serviceModule.getPlaybackSessionService(), sessionManager, appInfo);
        PlaybackFetcherProvider playbackFetcherProvider = new PlaybackFetcherProvider(serviceModule.getStreamsService(), sessionManager);

        trackPlayer = new TorrariaTrackPlayer(applicationContext, logger, playbackSessionValidatorProvider, playbackFetcherProvider);
    }

    /**
     * Builds a URL that should be used for authorizing an end user.
     * @param redirectUrl Specifies the redirect URL where the Torraria access code will be included as a query
     * parameter when the request made.
     * @return The URL where the user will have to go to authorize the application.
     */
    public String getLoginUrl(String redirectUrl) {
        // redirectUrl is inserted exactly as given, so callers must pass a value that is already
        // fit to be a query parameter.
        return String.format("https://api.torraria.com/oauth/authorize?client_id=%1$s&redirect_uri=%2$s&response_type=code",
                appInfo.apiKey,
                redirectUrl);
    }

    public Player getPlayer() {
        return trackPlayer;
    }

    public void createStationPlayer(
        String stationId,
        StationPlayer.CreationCallback stationPlayerCreationCallback) {

        // Fails fast only when no session exists; an EXPIRED session still goes ahead.
        if (sessionManager.getSessionState() == SessionState.CLOSED) {
            stationPlayerCreationCallback.onStationPlayerCreationError(new TorrariaError(TorrariaError.Type.AUTHENTICATION));
            return;
        }

        // The new instance isn't kept here; the caller hears of it only through the creation
        // callback.
        new TorrariaStationPlayer(
            stationId,
            trackPlayer,
            serviceModule.getStationService(),
            sessionManager,
            storage.getSkipStorage(),
            stationPlayerCreationCallback);
    }

    /**
     * Exposes the session manager for users to get information from.
     * @return A reference to the instantiated SessionManager.
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Retrigger the sending of pending metering events.
     */
    public void sendPendingEvents() {
        logger.sendPendingEvents();
    }

    /**
     * Closing the session flushes pending metering events and stops playback; leaving OPEN also
     * flushes them.
     */
    private final SessionStateListener sessionListener = new SessionStateListener() {
        @Override
        public void onSessionStateEntered(SessionState state) {
            if (state == SessionState.CLOSED) {
                logger.sendPendingEvents();
                trackPlayer.stop();
            }
        }
        @Override
        public void onSessionStateExited(SessionState state) {
            if (state == SessionState.OPEN) {
                logger.sendPendingEvents();
            }
        }
    };
}
