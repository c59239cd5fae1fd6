/*
 * Returns a new Handler on the main looper for each call.
 */
package com.torraria.cedar.internal;

import android.os.Handler;
import android.os.Looper;

public class Util {

    public static Handler mainThreadHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
