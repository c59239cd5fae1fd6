/*
 * Receives local client-request broadcasts and passes each one on as a NotificationAction to a
 * single listener that can be replaced. The receiver registers itself with LocalBroadcastManager
 * while it is being constructed, so it can receive broadcasts before any listener is set. Until
 * then the EMPTY listener absorbs the actions.
 */
package com.torraria.cedar.player.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torraria.cedar.player.notification.NotificationAction;
import com.torraria.cedar.player.notification.NotificationActionListener;

class NotificationBroadcastReceiver extends BroadcastReceiver {
    private NotificationActionListener listener = NotificationActionListener.EMPTY;

    public NotificationBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torraria.player.CLIENT_REQUEST");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void setListener(NotificationActionListener listener) {
        if (listener == null) {
            // Null is replaced by EMPTY so that onReceive never needs a null check.
            this.listener = NotificationActionListener.EMPTY;
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle data = intent.getExtras();

        if (action.equals("com.torraria.player.CLIENT_REQUEST")) {
            // Bundle.getInt returns 0 when the extra is missing, and that 0 is still passed to
            // fromCode.
            NotificationAction notificationAction = NotificationAction.fromCode(data.getInt("com.torraria.player.REQUEST"));
            listener.onNotificationAction(notificationAction);
        }
    }
}
