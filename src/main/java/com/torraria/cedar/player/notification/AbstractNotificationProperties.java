/*
 * Re-declares the parent's layout, view and drawable id getters as abstract, so every concrete
 * subclass must return each id itself rather than inherit one.
 */
package com.torraria.cedar.player.notification;

import com.torraria.player.AExpandedNotificationProperties;

public abstract class AbstractNotificationProperties extends AExpandedNotificationProperties {

    @Override
    abstract public int getLayoutId();

    @Override
    abstract public int getExpandedLayoutId();

    /**
     * Declared here without an override, so it adds a notification icon id to the parent's set.
     */
    abstract public int getNotificationIcon();

    @Override
    abstract public int getAlbumNameTextViewId();

    @Override
    abstract public int getArtistNameTextViewId();

    @Override
    abstract public int getTrackNameTextViewId();

    @Override
    abstract public int getImageViewId();

    @Override
    abstract public int getButtonCloseViewId();

    @Override
    abstract public int getButtonNextViewId();

    @Override
    abstract public int getButtonPreviousViewId();

    @Override
    abstract public int getButtonPlayPauseViewId();

    @Override
    abstract public int getDrawableNextId();

    @Override
    abstract public int getDrawablePreviousId();

    @Override
    abstract public int getDrawableCloseId();

    @Override
    abstract public int getDrawablePauseId();

    @Override
    abstract public int getDrawablePlayId();
}
