/*
 * Plays tracks through the registered Player with a paying session and inspects what the playback
 * service shows. It checks the inflated foreground notification, the RemoteControlClient
 * lock-screen metadata and the com.android.music broadcasts. It also checks that notification
 * buttons come back to the app's listener as actions and that play/pause and close change the
 * playback state. Album art is fetched over HTTP, so the test waits on conditions instead of
 * idling a fixed time.
 */
package com.torraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraria.cedar.R;
import com.torraria.cedar.TestHost;
import com.torraria.cedar.Torraria;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.PlayerTest;
import com.torraria.cedar.player.notification.NotificationAction;
import com.torraria.cedar.session.AuthToken;
import com.torraria.example.ExampleNotificationProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Reads a private field declared on cls, which may be a superclass of the owner's runtime
     * type.
     */
    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Inflates the last foreground notification's RemoteViews into a fresh FrameLayout, so every
     * call reflects the newest notification.
     */
    private static View shown(TorrariaPlaybackService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(TestHost.app(), new FrameLayout(TestHost.app()));
    }

    @Test
    public void showsTheTrackWithAlbumArtAndItsButtonsCommandThePlayer() throws Exception {
        TestHost.startStub();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        Torraria torraria = TestHost.register();
        // tok-paying is one of TorrariaStub's seeded access tokens, belonging to a PAYING user
        // with full-track rights.
        TestHost.openSession(torraria.getSessionManager(), new AuthToken("tok-paying", "ref-paying", 3600));
        Player player = torraria.getPlayer();
        List<NotificationAction> heard = new ArrayList<>();
        player.registerNotificationActionListener(heard::add);
        player.setNotificationProperties(new ExampleNotificationProperties());

        player.play(PlayerTest.track("tra.7", "alb.300"));
        TestHost.await("playing", player::isPlaying);
        TorrariaPlaybackService service = TestHost.service(TorrariaPlaybackService.class);
        // The art loads asynchronously, so the test waits until the ImageView has a drawable
        // before checking the logged 500x500 image request.
        TestHost.await("the album art", () -> ((ImageView) shown(service).findViewById(R.id.album_art)).getDrawable() != null);
        assertTrue(TestHost.stubLog().contains("GET imageserver /imageserver/v2/albums/alb.300/images/500x500.jpg"));

        View view = shown(service);
        assertEquals("Name tra.7", ((TextView) view.findViewById(R.id.track_name)).getText().toString());
        assertEquals("Artist", ((TextView) view.findViewById(R.id.artist_name)).getText().toString());
        assertEquals("Album", ((TextView) view.findViewById(R.id.album_name)).getText().toString());
        Bitmap art = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.album_art)).getDrawable()).getBitmap();
        assertEquals(500, art.getWidth());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(service).getLastForegroundNotification().icon);

        // The lock screen shows the same track and art.
        RemoteControlClient lockScreen = (RemoteControlClient) field(service, TorrariaPlaybackService.class, "remoteControlClient");
        // mMetadata and mOriginalArtwork are private RemoteControlClient fields, read here because
        // the client exposes no getters for them.
        Bundle metadata = (Bundle) field(lockScreen, RemoteControlClient.class, "mMetadata");
        assertEquals("Name tra.7", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals("Artist", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)));
        assertNotNull(field(lockScreen, RemoteControlClient.class, "mOriginalArtwork"));

        // System music broadcasts.
        List<String> broadcasts = new ArrayList<>();
        // Joins each broadcast's action with its track extra so a single contains check covers
        // both.
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction() + " " + intent.getStringExtra("track"));
        }
        assertTrue(broadcasts.toString(), broadcasts.contains("com.android.music.metachanged Name tra.7"));
        assertTrue(broadcasts.toString(), broadcasts.contains("com.android.music.playstatechanged Name tra.7"));

        // Two button clicks and the content intent must arrive in this order, which is why the
        // wait is on exactly three actions.
        view.findViewById(R.id.button_next).performClick();
        view.findViewById(R.id.button_previous).performClick();
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        TestHost.await("the app hearing the buttons", () -> heard.size() == 3);
        assertEquals(List.of(NotificationAction.NEXT, NotificationAction.PREVIOUS, NotificationAction.OPEN_PLAYER), heard);

        // A track whose album has no image shows none, not the previous album's.
        player.play(PlayerTest.track("tra.8", "alb.404"));
        TestHost.await("the next track", () -> "Name tra.8".equals(
                ((TextView) shown(service).findViewById(R.id.track_name)).getText().toString()) && player.isPlaying());
        // TorrariaStub has no album alb.404, so the image request gets 404, and the wait is on
        // that request being logged.
        TestHost.await("the missing image", () -> TestHost.stubLog().contains("/albums/alb.404/images"));
        view = shown(service);
        assertNull(((ImageView) view.findViewById(R.id.album_art)).getDrawable());

        // Pausing from the notification keeps it, with the play icon.
        view.findViewById(R.id.button_play_pause).performClick();
        // The pause runs asynchronously, so the wait is on the re-inflated play/pause button
        // showing ic_media_play. The notification must stay in the foreground.
        TestHost.await("the play icon", () -> android.R.drawable.ic_media_play == shadowOf(
                ((ImageView) shown(service).findViewById(R.id.button_play_pause)).getDrawable()).getCreatedFromResId());
        assertEquals(PlaybackState.PAUSED, player.getPlaybackState());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Close is checked on a fresh inflation, and the wait is until the state reads STOPPED.
        shown(service).findViewById(R.id.button_close).performClick();
        TestHost.await("closed", () -> player.getPlaybackState() == PlaybackState.STOPPED);
    }
}
