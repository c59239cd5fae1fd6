/*
 * Callback for actions reported from the player notification, with EMPTY as a listener that
 * ignores them.
 */
package com.torraria.cedar.player.notification;

public interface NotificationActionListener {
    void onNotificationAction(NotificationAction command);

    NotificationActionListener EMPTY = new NotificationActionListener() {
        @Override
        public void onNotificationAction(final NotificationAction command) {
        }
    };
}
