package com.torraria.player;

import android.os.Parcelable;

/**
 * So that you can supply your own notification_expanded view layout on top of the default, along with the
 * resource ids of its views and drawables.
 */
public abstract class AExpandedNotificationProperties implements Parcelable {
    /**
     * Every getter returns an Android resource id for a layout, view or drawable. Being Parcelable
     * lets an implementation travel inside an Intent or Bundle.
     */
    public abstract int getLayoutId();

    public abstract int getExpandedLayoutId();

    public abstract int getImageViewId();

    public abstract int getTrackNameTextViewId();

    public abstract int getArtistNameTextViewId();

    public abstract int getAlbumNameTextViewId();

    public abstract int getButtonPreviousViewId();

    public abstract int getButtonPlayPauseViewId();

    public abstract int getButtonNextViewId();

    public abstract int getButtonCloseViewId();

    public abstract int getDrawablePreviousId();

    public abstract int getDrawablePlayId();

    public abstract int getDrawablePauseId();

    public abstract int getDrawableNextId();

    public abstract int getDrawableCloseId();
}
