package com.torraria.cedar.internal.logging;

import android.os.Handler;

import com.torraria.cedar.player.Player;

/**
 * Iterates every second while audio playback is active.
 */
class PlaybackDurationTimer implements Runnable {
    private Player player;
    private Handler handler = new Handler(); // Bound to the creating thread's looper
    private int lastPosition;
    private int duration;
    private boolean playing = false;

    public PlaybackDurationTimer(Player trackPlayer) {
        this.player = trackPlayer;
    }

    @Override
    public void run() {
        // Stop iterating once playback has stopped
        if (!player.isPlaying()) {
            playing = false;
            return;
        } else {
            playing = true;
        }

        // Everytime we iterate, we increment the duration since the
        // difference between the last position and the current position.
        int currentPosition = player.getPlayheadPosition();
        // Example: positions 3000 and then 4000 add 1000 to the duration.
        duration += currentPosition - lastPosition;
        lastPosition = currentPosition;
        // Reposts itself every second while playing; once playback stops the loop ends, and run()
        // has to be called again to resume it.
        handler.postDelayed(this, 1000);
    }

    public void start() {
        // Resets the counters for a new track before the first tick.
        lastPosition = 0;
        duration = 0;
        run();
    }

    public int getDuration() {
        return duration;
    }

    public void recordPosition() {
        lastPosition = player.getPlayheadPosition();
    }

    public boolean isPlaying() {
        return playing;
    }
}
