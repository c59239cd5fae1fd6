/*
 * Turns headset and media key presses into player actions. Each key release maps to a call on the
 * shared playback policy, a numbered request broadcast inside the app, or both, and an ordered
 * broadcast is then aborted so later receivers skip it.
 */
package com.torraria.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * To respond to remote headphone control buttons, e.g. Play, Pause, Next, Previous...
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * One policy instance, created when the class loads and shared by every receiver instance.
     */
    private static PlaybackPolicy mediaControls = new DefaultPlaybackPolicy();

    @Override
    public void onReceive(Context context, Intent intent) {
        final KeyEvent mediaEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key release acts, so one press and release triggers a single action.
        if ((mediaEvent != null) && (mediaEvent.getAction() == KeyEvent.ACTION_UP)) {
            switch (mediaEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                mediaControls.togglePause(context);
                sendClientRequest(context, 6); // toggle
                break;
            // Play resumes through the policy when it reports state 4 and otherwise sends request
            // 3; request 5 follows either way.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // 4: paused
                if (mediaControls.getState(context) == 4) {
                    mediaControls.resumeIfPaused(context);
                } else {
                    sendClientRequest(context, 3); // play
                }
                sendClientRequest(context, 5); // unpause
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mediaControls.pauseIfPlaying(context);
                sendClientRequest(context, 4); // pause
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                mediaControls.stop(context);
                sendClientRequest(context, 7); // stop
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                sendClientRequest(context, 1); // next
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendClientRequest(context, 0); // previous
                break;
            }
            // The abort sits outside the switch, so an ordered broadcast is consumed even for key
            // codes no case handles.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    // for sending requests to the player
    private static void sendClientRequest(Context context, int clientRequest) {
        Intent intent = new Intent("com.torraria.player.CLIENT_REQUEST");
        intent.putExtra("com.torraria.player.REQUEST", clientRequest);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
