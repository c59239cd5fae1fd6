/*
 * Gson mapping of the account JSON object with nested subscription and entitlements objects; a
 * field absent from the JSON keeps null, zero or false, and User reads the nested objects without
 * null checks.
 */
package com.torraria.cedar.session.internal;

import com.google.gson.annotations.SerializedName;

public class Account {

    public static class Subscription {
        @SerializedName("state")
        public String state;

        @SerializedName("expirationDate")
        public long expirationDate;

        @SerializedName("tierCode")
        public String tierCode;
    }

    public static class Entitlements {
        @SerializedName("canStreamOnMobile")
        public boolean canStreamOnMobile;
    }

    @SerializedName("id")
    public String id;

    @SerializedName("subscription")
    public Subscription subscription;

    @SerializedName("entitlements")
    public Entitlements entitlements;

}
