/*
 * Public playback contract covering listener and notification registration, transport controls,
 * state queries and starting a track. play(track) plays the track in its album, and the
 * two-argument form plays it in the given container. TorrariaTrackPlayer implements this contract
 * on top of the playback engine.
 */
package com.torraria.cedar.player;

import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.notification.AbstractNotificationProperties;
import com.torraria.cedar.player.notification.NotificationActionListener;

public interface Player {
    void addStateListener(PlayerStateListener listener);
    void removeStateListener(PlayerStateListener listener);
    void registerNotificationActionListener(NotificationActionListener listener);
    void setNotificationProperties(AbstractNotificationProperties properties);
    void enableDefaultAudioFocusChangeListener(boolean enable);

    void stop();
    void pause();
    void resume();
    void togglePause();
    Track getCurrentTrack();
    int getPlayheadPosition();
    int getCurrentTrackDuration();
    PlaybackState getPlaybackState();
    boolean isPlaying();
    void seek(int positionInMs, boolean resumeNormalProgression);

    void play(Track track);
    void play(Track track, String containerId);

    /**
     * Takes effect on the next play call, when the fetcher is set up with this format.
     */
    void setDesiredPlaybackFormat(PlaybackFormat format);
}
