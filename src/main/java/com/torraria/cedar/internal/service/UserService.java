/*
 * Retrofit call that fetches the current account, taking the Authorization header as an argument
 * rather than from an interceptor.
 */
package com.torraria.cedar.internal.service;

import com.torraria.cedar.session.internal.UserResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;

public interface UserService {
    @GET("/v2.0/me/account")
    public void getUser(@Header("Authorization") String authorization, Callback<UserResponse> callback);
}
