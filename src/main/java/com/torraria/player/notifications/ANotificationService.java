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
        String u = "INT_USER:INT_PASSWORD";
        if (isInt()) {
            return u;
        } else {
            return mNotificationAuth;
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        mNotificationAuth = b.getString("com.torraria.player.NOTIFICATION_AUTH");
    }
    
}
