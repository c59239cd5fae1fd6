package com.torraria.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import com.torraria.cedar.TestHost;
import com.torraria.player.TorrariaPlaybackService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's part in running the example: Robolectric starts ExampleApp from the example's manifest;
 * this starts the services from their recorded intents, tells the media player each stream's length,
 * idles the main looper while the network answers, and presses the notification's next button once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @BeforeClass
    public static void standIn() throws Exception {
        TestHost.startStub();
    }

    @Test
    public void runsTheExample() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        ExampleApp app = (ExampleApp) TestHost.app();
        TestHost.await("the example's steps", app::isTuned);

        View notification = shadowOf(TestHost.service(TorrariaPlaybackService.class)).getLastForegroundNotification()
                .contentView.apply(app, new FrameLayout(app));
        notification.findViewById(R.id.button_next).performClick();
        TestHost.await("the notification's next", app::heardNext);
        TestHost.runStartedServices();
    }
}
