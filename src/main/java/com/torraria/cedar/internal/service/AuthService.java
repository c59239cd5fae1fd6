/*
 * Retrofit interface for refreshing an OAuth token. refresh posts the client credentials, refresh
 * token, response type and grant type as a form-encoded body to /oauth/access_token. The parsed
 * AuthToken reaches the callback asynchronously.
 */
package com.torraria.cedar.internal.service;

import com.torraria.cedar.session.AuthToken;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface AuthService {
    @FormUrlEncoded
    @POST("/oauth/access_token")
    public void refresh(
        @Field("client_id") String clientId,
        @Field("client_secret") String clientSecret,
        @Field("refresh_token") String refreshToken,
        @Field("response_type") String responseType,
        @Field("grant_type") String grantType,
        Callback<AuthToken> callback
    );
}
