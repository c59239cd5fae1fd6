/*
 * Builds the engine's track parcel from a Track, a resolved media URL and optional notification
 * properties.
 */
package com.torraria.cedar.player.internal;

import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.notification.AbstractNotificationProperties;
import com.torraria.player.TorrariaTrackParcel;
import com.torraria.player.TrackParcelException;

class TorrariaTrackParcelBuilder {
    static TorrariaTrackParcel build(Track track, String mediaUrl, AbstractNotificationProperties properties)
            throws TrackParcelException {

        // With no notification properties the notification icon id stays 0, and the null
        // properties are passed on to the parcel as they are.
        int notificationId = 0;

        if (properties != null) {
            notificationId = properties.getNotificationIcon();
        }

        // track.id is passed in two positions.
        return new TorrariaTrackParcel(
                mediaUrl,
                "fake",
                "fake",
                "fake",
                "fake",
                track.id,
                "fake",
                track.id,
                1,
                false,
                "secure_mobile_android:Njg2OTIwNmQ2ZjZlNmIyMDY2NmM3OTIwNzM2ODZmNjU=",
                track.name,
                track.albumName,
                track.artistName,
                track.albumId,
                null,
                notificationId,
                0,
                properties
        );
    }
}
