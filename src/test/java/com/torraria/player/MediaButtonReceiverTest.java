/*
 * Sends media-button broadcasts. It checks that a stop key starts TorrariaPlaybackService with the
 * "stop" command and that key presses reach the app's notification-action listener.
 */
package com.torraria.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.torraria.cedar.TestHost;
import com.torraria.cedar.player.notification.NotificationAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

    /**
     * Only an ACTION_UP event is sent. Idling the main looper lets the receiver run before the
     * assertions.
     */
    private static void press(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestHost.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetKeysReachTheServiceAndTheApp() {
        List<NotificationAction> heard = new ArrayList<>();
        TestHost.register().getPlayer().registerNotificationActionListener(heard::add);

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        Intent started = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(TorrariaPlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals("stop", started.getStringExtra("com.torraria.player.COMMAND"));

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The stop press also reaches the listener, as UNKNOWN, ahead of the next press's NEXT.
        assertEquals(List.of(NotificationAction.UNKNOWN, NotificationAction.NEXT), heard);
    }
}
