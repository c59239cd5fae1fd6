/*
 * Supplies the player notification's layout, view ids and drawables as fixed resource ids and
 * carries no state of its own, so it can be rebuilt from an empty parcel. The view ids must exist
 * in R.layout.notification. ExampleRunner inflates the notification's content view and clicks the
 * view with the button_next id.
 */
package com.torraria.example;

import android.os.Parcel;

import com.torraria.cedar.player.notification.AbstractNotificationProperties;

/**
 * The example's player notification: its layout, and the framework's media icons.
 */
public class ExampleNotificationProperties extends AbstractNotificationProperties {

    /**
     * createFromParcel ignores the parcel because writeToParcel writes nothing; with no fields, a
     * fresh instance matches the one that was sent.
     */
    public static final Creator<ExampleNotificationProperties> CREATOR = new Creator<ExampleNotificationProperties>() {
        @Override
        public ExampleNotificationProperties createFromParcel(Parcel in) {
            return new ExampleNotificationProperties();
        }

        @Override
        public ExampleNotificationProperties[] newArray(int size) {
            return new ExampleNotificationProperties[size];
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.notification;
    }

    /**
     * The expanded notification reuses the collapsed layout, so both sizes show the same views.
     */
    @Override
    public int getExpandedLayoutId() {
        return R.layout.notification;
    }

    @Override
    public int getNotificationIcon() {
        return android.R.drawable.ic_media_play;
    }

    @Override
    public int getAlbumNameTextViewId() {
        return R.id.album_name;
    }

    @Override
    public int getArtistNameTextViewId() {
        return R.id.artist_name;
    }

    @Override
    public int getTrackNameTextViewId() {
        return R.id.track_name;
    }

    @Override
    public int getImageViewId() {
        return R.id.album_art;
    }

    @Override
    public int getButtonCloseViewId() {
        return R.id.button_close;
    }

    @Override
    public int getButtonNextViewId() {
        return R.id.button_next;
    }

    @Override
    public int getButtonPreviousViewId() {
        return R.id.button_previous;
    }

    @Override
    public int getButtonPlayPauseViewId() {
        return R.id.button_play_pause;
    }

    @Override
    public int getDrawableNextId() {
        return android.R.drawable.ic_media_next;
    }

    @Override
    public int getDrawablePreviousId() {
        return android.R.drawable.ic_media_previous;
    }

    @Override
    public int getDrawableCloseId() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    @Override
    public int getDrawablePauseId() {
        return android.R.drawable.ic_media_pause;
    }

    @Override
    public int getDrawablePlayId() {
        return android.R.drawable.ic_media_play;
    }

    /**
     * 0, because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, because every getter returns a constant and there is no state to carry.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
