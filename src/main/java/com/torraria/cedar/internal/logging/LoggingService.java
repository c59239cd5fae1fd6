package com.torraria.cedar.internal.logging;

import com.torraria.cedar.internal.logging.log.EventLog;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Logs events for metering and reporting purposes.
 */
public interface LoggingService {

    /**
     * The callback is typed Void, so only success or failure of the POST matters.
     */
    @POST("/v2.0/events")
    void logEvent(@Body final EventLog eventLog, Callback<Void> callback);

}
