/*
 * Builds the Retrofit client for each REST service from two adapters on the same endpoint. One
 * adapter adds an SDK version header and an Authorization header from the session manager to each
 * request; the other adds only the version header. The endpoint can be overridden with the
 * torraria.endpoint system property. setSessionManager must be called before any request goes
 * through the authorized adapter, since its interceptor reads the manager on every request.
 */
package com.torraria.cedar.internal.service;

import android.os.Process;

import com.torraria.cedar.Torraria;
import com.torraria.cedar.internal.logging.LoggingService;
import com.torraria.cedar.session.internal.TorrariaSessionManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * ServiceModule to work with the RESTful endpoints.
 * Based on Retrofit.
 * Has 2 RestAdapters for authorized and plain requests.
 */
public class ServiceModule {
    // Default endpoints
    private static final String URL_ENDPOINT = System.getProperty("torraria.endpoint", "https://api.torraria.com");

    /**
     * Field initializers run before the constructor body, so logLevel and both interceptors
     * already exist when createRestAdapter runs.
     */
    private RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
    private RestAdapter restAdapter;
    private RestAdapter userRestAdapter;
    private TorrariaSessionManager sessionManager;
    private RequestInterceptor plainInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("NAPI-SDK", Torraria.version);
        }
    };
    private RequestInterceptor authInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("NAPI-SDK", Torraria.version);
            // The header is read on each request, so a changed token is picked up without
            // rebuilding the adapter; a null sessionManager throws NullPointerException here.
            requestFacade.addHeader("Authorization", sessionManager.currentAuthorizationHeader());
        }
    };

    public ServiceModule() {
        restAdapter = createRestAdapter(URL_ENDPOINT, authInterceptor);
        // UserService goes through this plain adapter and passes its own Authorization header on
        // each call.
        userRestAdapter = createRestAdapter(URL_ENDPOINT, plainInterceptor);
    }

    public void setSessionManager(TorrariaSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    private RestAdapter createRestAdapter(String urlEndpoint, RequestInterceptor interceptor) {
        // Each adapter gets two new cached pools, one to run HTTP calls and one to run callbacks,
        // so one ServiceModule creates four pools.
        return new RestAdapter.Builder()
                .setEndpoint(urlEndpoint)
                .setLogLevel(logLevel)
                .setRequestInterceptor(interceptor)
                .setExecutors(createExecutor(), createExecutor())
                .build();
    }

    public AuthService getAuthService() {
        // Each call makes a new proxy, and because this is the authorized adapter, token refresh
        // requests also carry the current Authorization header.
        return restAdapter.create(AuthService.class);
    }

    public StationService getStationService() {
        return restAdapter.create(StationService.class);
    }

    public UserService getUserService() {
        return userRestAdapter.create(UserService.class);
    }

    public StreamsService getStreamsService() {
        return restAdapter.create(StreamsService.class);
    }

    public PlaybackSessionService getPlaybackSessionService() {
        return restAdapter.create(PlaybackSessionService.class);
    }

    public LoggingService getLoggingService() {
        return restAdapter.create(LoggingService.class);
    }

    /**
     * Custom executor for Retrofit.
     * @return Executor
     */
    Executor createExecutor() {
        // A cached pool creates threads on demand and reuses idle ones, with no upper bound on
        // their number.
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // setThreadPriority without a thread id applies to the calling thread, so
                        // each pool thread lowers itself to background priority before running its
                        // first task.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    }
                });
            }
        });
    }

}
