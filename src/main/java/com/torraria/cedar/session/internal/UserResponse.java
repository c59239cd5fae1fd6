/*
 * Gson wrapper for the user response, holding only the account object.
 */
package com.torraria.cedar.session.internal;

import com.google.gson.annotations.SerializedName;

public class UserResponse {

    @SerializedName("account")
    public Account account;

}
