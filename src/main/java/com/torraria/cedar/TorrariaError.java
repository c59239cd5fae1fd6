package com.torraria.cedar;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Defines an error that happens on a callback.
 */
public class TorrariaError {
    public final Type type;
    public final int httpStatusCode;
    public final String responseBody;

    public TorrariaError(RetrofitError retrofitError) {
        type = Type.fromRetrofitError(retrofitError);

        // With no response, such as on a network failure, the status is forced to 404 with a fixed
        // body; the type still comes from fromRetrofitError.
        if (null == retrofitError.getResponse()) {
            httpStatusCode = 404;
            responseBody = "{ This is a forced 404 response body (offline mode perhaps?)}";
        } else {
            httpStatusCode = retrofitError.getResponse().getStatus();
            TypedInput body = retrofitError.getResponse().getBody();
            responseBody = body instanceof TypedByteArray ? new String(((TypedByteArray) body).getBytes()) : null;
        }
    }

    public TorrariaError(Type type) {
        // A status of -1 and a null body mark an error that did not come from an HTTP response.
        this(type, -1, null);
    }

    public TorrariaError(Type type, int httpStatusCode, String responseBody) {
        this.type = type;
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    /**
     * Specifies the type of error that has occurred so the end user can
     * react to it in the appropriate way.
     */
    public enum Type {
        /** A default/unknown error.*/
        UNKNOWN,

        /** A network error occurred related to the current request */
        NETWORK,

        /** An error happened with the current session
         *  (i.e. invalid token, bad request) */
        AUTHENTICATION,

        /** The AppId and secret is invalid */
        AUTHORIZATION,

        /** The resource (i.e. an audio file, session) was not found */
        RESOURCE_NOT_FOUND,

        /** A playback error happened */
        PLAYBACK,

        /** The track validation failed */
        TRACK_VALIDATION_FAILED;

        /**
         * Network failure or 5xx gives NETWORK, 401 AUTHENTICATION, 403 AUTHORIZATION, 404
         * RESOURCE_NOT_FOUND, anything else, or no response, UNKNOWN. Because 5xx counts as
         * NETWORK, a 5xx during a session refresh doesn't close the session.
         */
        private static Type fromRetrofitError(RetrofitError retrofitError) {
            if (retrofitError.isNetworkError()) {
                return NETWORK;
            } else if (retrofitError.getResponse() == null) {
                return UNKNOWN;
            } else {
                int statusCode = retrofitError.getResponse().getStatus();

                if (statusCode == 401) {
                    return AUTHENTICATION;
                } else if (statusCode == 403) {
                    return AUTHORIZATION;
                } else if (statusCode == 404) {
                    return RESOURCE_NOT_FOUND;
                } else if (statusCode >= 500 && statusCode < 600) {
                    return NETWORK;
                } else {
                    return UNKNOWN;
                }
            }
        }
    }
}
