package com.torraria.player.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * <p>
 * Base class of the metering notification services.
 * </p>
 */
public abstract class ANotificationService extends IntentService {

    private static String mNotificationAuth;

    public ANotificationService(String name) {
        super(name);
    }
    
    protected boolean isInt() {
        String sEnv = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("/debug/serverEnv", "Prod");
        if ("Int".equals(sEnv)) {
            return true;
        } else {
            return false;
        }
    }

    protected String getBAValue(Context c) {
        // Int's credentials come from the settings that choose Int, else the player's auth.
        if (isInt()) {
            return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("/debug/serverAuth", mNotificationAuth);
        } else {
            return mNotificationAuth;
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent.
        Bundle b = intent != null ? intent.getExtras() : null;
        if (b != null) {
            mNotificationAuth = b.getString("com.torraria.player.NOTIFICATION_AUTH");
        }
    }
    
}
