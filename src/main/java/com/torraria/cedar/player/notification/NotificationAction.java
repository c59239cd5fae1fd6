package com.torraria.cedar.player.notification;

/**
 * Enumeration of the actions reported from the player notification.
 */
public enum NotificationAction {
    OPEN_PLAYER,

    NEXT,

    PREVIOUS,

    /**
     * Used for an action code that is not recognized.
     */
    UNKNOWN;

    /**
     * Maps an integer action code to an action. Any code outside 0 to 2 yields UNKNOWN.
     */
    public static NotificationAction fromCode(final int code) {
        if (code == 2) {
            return OPEN_PLAYER;
        } else if (code == 1) {
            return NEXT;
        } else if (code == 0) {
            return PREVIOUS;
        }
        
        return UNKNOWN;
    }
}
