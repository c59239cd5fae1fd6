/*
 * Turns local player broadcasts into PlayerStateListener callbacks delivered on the main thread. A
 * state-change broadcast carries an engine code that PlaybackState.fromCode decodes. A completion
 * broadcast becomes COMPLETE. An ERROR state is reported through onError instead of onStateChange.
 * The receiver registers itself with LocalBroadcastManager when it is constructed.
 */
package com.torraria.cedar.player.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.Util;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.PlayerStateListener;

import java.util.ArrayList;
import java.util.List;

class PlayerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Duplicates are allowed, so a listener added twice is called twice for each event.
     */
    private List<PlayerStateListener> listeners = new ArrayList<>();

    public PlayerBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torraria.player.STATE_CHANGE");
        filter.addAction("com.torraria.player.PLAYBACK_COMPLETE");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle data = intent.getExtras();
        PlaybackState state = PlaybackState.UNKNOWN;
        if (action.equals("com.torraria.player.STATE_CHANGE")) {
            state = PlaybackState.fromCode(data.getInt("com.torraria.player.STATE_NAME"));
        } else if (action.equals("com.torraria.player.PLAYBACK_COMPLETE")) {
            state = PlaybackState.COMPLETE;
        }

        // For an ERROR code, listeners receive a PLAYBACK-type TorrariaError through onError and
        // get no onStateChange for that event.
        if (state == PlaybackState.ERROR) {
            notifyError(new TorrariaError(TorrariaError.Type.PLAYBACK));
        } else {
            notifyStateChange(state);
        }
    }

    public void addListener(PlayerStateListener listener) {
        // Null listeners are dropped so dispatch never calls through null.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlayerStateListener listener) {
        // List.remove removes only the first matching entry, so a listener added twice must be
        // removed twice.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void notifyError(final TorrariaError error) {
        // The dispatch is posted instead of run inline. Callbacks therefore arrive on the main
        // thread after the caller returns, whatever thread reported the error.
        Util.mainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Looping over a copy lets a listener add or remove listeners during its callback
                // without a ConcurrentModificationException.
                List<PlayerStateListener> l = new ArrayList<>(listeners);

                for (PlayerStateListener listener : l) {
                    listener.onError(error);
                }
            }
        });
    }

    public void notifyStateChange(final PlaybackState state) {
        Util.mainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<PlayerStateListener> l = new ArrayList<>(listeners);

                for (PlayerStateListener listener : l) {
                    listener.onStateChange(state);
                }
            }
        });
    }
}
