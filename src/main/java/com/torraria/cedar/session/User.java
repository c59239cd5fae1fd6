/*
 * Account details for the signed-in user, built from a parsed UserResponse and stored inside the
 * serialized session.
 */
package com.torraria.cedar.session;

import com.torraria.cedar.session.internal.UserResponse;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = -3701248026932556147L;

    public enum Subscription {
        UNKNOWN,
        TRIAL,
        PAYING,
        EXPIRED;

        /**
         * Exact, case-sensitive match on the server state string; null or any other value, such as
         * "trial", gives UNKNOWN.
         */
        private static Subscription parseSubscription(final String state) {
            if (state == null) { return UNKNOWN; }
            if (state.equals("TRIAL")) { return TRIAL; }
            if (state.equals("EXPIRED")) { return EXPIRED; }
            if (state.equals("PAYING")) { return PAYING; }
            return UNKNOWN;
        }
    }

    private String id;
    private Subscription subscription;
    private long expirationDate;
    private boolean canPlayFullTrack;
    private String tierCode;

    /**
     * Empty user for a closed session; subscription stays null here, not UNKNOWN, so callers of
     * getSubscriptionState must handle null.
     */
    public User() {
        subscription = null;
        expirationDate = 0;
        canPlayFullTrack = false;
        tierCode = "";
        id = "";
    }

    /**
     * Dereferences account, its subscription and its entitlements without checks, so each must be
     * present in the response or this throws NullPointerException.
     */
    public User(final UserResponse userResponse) {
        subscription = Subscription.parseSubscription(userResponse.account.subscription.state);
        expirationDate = userResponse.account.subscription.expirationDate;
        // Full-track playback follows the mobile streaming entitlement.
        canPlayFullTrack = userResponse.account.entitlements.canStreamOnMobile;
        tierCode = userResponse.account.subscription.tierCode;
        id = userResponse.account.id;
    }

    public String getId() {
        return id;
    }

    public Subscription getSubscriptionState() {
        return subscription;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public boolean canPlayFullTrack() {
        return canPlayFullTrack;
    }

    public String getTierCode() {
        return tierCode;
    }
}
