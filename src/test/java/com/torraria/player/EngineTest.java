/*
 * Robolectric tests drive the playback engine through DefaultPlaybackPolicy, and through a
 * TorrariaPlayer built directly where a test reads its states. The shadow media player gives every
 * data source a 200,000 ms duration and a 100 ms preparation. Tests wait by polling the policy's
 * numeric state through TestHost.await, and they advance timed behaviour by idling the main
 * looper. Private fields are read by reflection, so renaming the player's mediaPlayer or
 * EqualizerManager's equalizer, bassBoost or sessionId fails the tests at run time. Other tests
 * check parcel validation and round trip, MeterStore rows and LameDevice pattern matching.
 */
package com.torraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.torraria.cedar.TestHost;
import com.torraria.player.device.LameDevice;
import com.torraria.player.effects.EqualizerManager;
import com.torraria.player.metering.MeterRecord;
import com.torraria.player.metering.MeterStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/** The playback engine alone, as an app drives it through DefaultPlaybackPolicy. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own policy,
     * and every call passes it the application context.
     */
    private final DefaultPlaybackPolicy policy = new DefaultPlaybackPolicy();

    @Before
    public void device() {
        // MediaInfo(200000, 100) means each source lasts 200,000 ms and prepares after 100 ms of
        // looper time. That is why the state test idles 200 ms before expecting state 3 and can
        // seek to 100,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        EqualizerManager.init(TestHost.app());
        // Metering stays off unless a test turns it back on, as the metering test does before its
        // play.
        policy.setMeteringEnabled(false);
    }

    static TorrariaTrackParcel parcel(String trackId) throws TrackParcelException {
        return new TorrariaTrackParcel("http://localhost:8080/media/" + trackId + "-192.m4a", "usr.1001", "PREMIUM", "android",
                "TRACK", "alb.100", "AAC", trackId, 192, false, "notification-auth", "Name " + trackId, "Album", "Artist",
                "alb.100", null, 0, 0, null);
    }

    /**
     * Starts the track at 0 ms, runs the services that were started, then blocks until the policy
     * reports state 3. Running the started services must come before the wait.
     */
    private void play(String trackId) throws Exception {
        policy.playFromPosition(TestHost.app(), parcel(trackId), 0);
        TestHost.runStartedServices();
        awaitState(3);
    }

    private void awaitState(int state) throws InterruptedException {
        TestHost.await("engine state " + state, () -> policy.getState(TestHost.app()) == state);
    }

    /**
     * Reads the private mediaPlayer field so a test can take its Robolectric shadow, fire its info
     * and error listeners and read the volume the engine set. A renamed field gives
     * NoSuchFieldException.
     */
    private static MediaPlayer mediaPlayer(TorrariaPlayer player) throws Exception {
        Field field = TorrariaPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    @After
    public void endServices() {
        TestHost.endServices();
    }

    @Test
    public void interruptionsPauseDuckAndStop() throws Exception {
        // A notification button tapped while the track loads keeps the default focus handling.
        policy.playFromPosition(TestHost.app(), parcel("tra.1"), 0);
        // The open_player command is queued before runStartedServices, so it is handled in the
        // same run as the play.
        TestHost.app().startService(new Intent(TestHost.app(), TorrariaPlaybackService.class)
                .putExtra("com.torraria.player.COMMAND", "open_player"));
        TestHost.runStartedServices();
        awaitState(3);
        ShadowMediaPlayer device = shadowOf(mediaPlayer(TorrariaPlaybackService.getPlayer()));
        // The engine must already have requested audio focus. The listener of that last request is
        // called by hand below to act out focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // Ducking must drop the left volume to 0.35, and regaining focus must restore 1, each
        // compared within 0.001.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.35f, device.getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, device.getLeftVolume(), 0.001f);

        TelephonyManager phone = (TelephonyManager) TestHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call moves the engine to state 4, and the call going idle returns it to 3.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        awaitState(4);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitState(3);

        // The noisy-audio broadcast gives state 4. After 15 minutes of looper time the state is 1
        // but the service has not stopped itself. After 46 seconds more it has, so the self-stop
        // falls in that window.
        TestHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitState(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        awaitState(1);
        TorrariaPlaybackService service = TestHost.service(TorrariaPlaybackService.class);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A second play after the self-stop. The listener is read again from the last focus
        // request, and a permanent loss must end in state 1.
        play("tra.2");
        shadowOf((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(1);
    }

    @Test
    public void savedEqualizerSettingsApplyToANewAudioSession() throws Exception {
        // Both descriptors are registered so Equalizer and BassBoost can be created under
        // Robolectric. init runs again because the @Before call ran before they existed.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
                "0bed4300-0000-11db-8f34-0002a5d5c51b", "Auxiliary", "Equalizer", "device"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_BASS_BOOST.toString(),
                "0634f220-ddd4-11db-a0fc-0002a5d5c51b", "Auxiliary", "Bass Boost", "device"));
        EqualizerManager.init(TestHost.app());
        // This takes two reflective hops: bassBoost holds a wrapper whose superclass keeps the
        // real AudioEffect in a field named effect. The first BassBoost is kept so the test can
        // later check that it was released.
        Field bassBoost = EqualizerManager.class.getDeclaredField("bassBoost");
        bassBoost.setAccessible(true);
        Object bassBoostEffect = bassBoost.get(EqualizerManager.getInstance());
        Field effect = bassBoostEffect.getClass().getSuperclass().getDeclaredField("effect");
        effect.setAccessible(true);
        AudioEffect initialBassBoost = (AudioEffect) effect.get(bassBoostEffect);
        assertTrue(initialBassBoost instanceof BassBoost);
        // Five saved band levels; the assertions expect bandN at index N-1, e.g. band1Level=300 at
        // band 0 and band3Level=-200 at band 2. commit() writes synchronously, so the value is
        // stored before play reads it.
        TestHost.app().getSharedPreferences("equalizerprefs", Context.MODE_PRIVATE).edit()
                .putString("equalizersettings", "Equalizer;curPreset=-1;numBands=5;band1Level=300;band2Level=0;"
                        + "band3Level=-200;band4Level=0;band5Level=100")
                .commit();

        Field field = EqualizerManager.class.getDeclaredField("equalizer");
        field.setAccessible(true);
        // The equalizer held before the play, used to show that the play built a new Equalizer
        // instead of keeping this one.
        Object before = field.get(EqualizerManager.getInstance());

        play("tra.3");
        Equalizer applied = (Equalizer) field.get(EqualizerManager.getInstance());
        assertTrue(applied != before);
        assertEquals(300, applied.getBandLevel((short) 0));
        assertEquals(-200, applied.getBandLevel((short) 2));
        assertTrue(applied.getEnabled());

        // With no settings to reapply, the effects stay on the session the player reports.
        TestHost.app().getSharedPreferences("equalizerprefs", Context.MODE_PRIVATE).edit().remove("equalizersettings").commit();
        // With the settings removed, sessionId must equal the policy's audio session id. Calling
        // the first bass boost must then throw IllegalStateException, which the test takes as
        // proof of its release.
        play("tra.4");
        Field session = EqualizerManager.class.getDeclaredField("sessionId");
        session.setAccessible(true);
        assertEquals(policy.getAudioSessionId(TestHost.app()), session.get(EqualizerManager.getInstance()));
        try {
            initialBassBoost.getEnabled();
            fail("the bass boost of the session before the first play was kept");
        } catch (IllegalStateException released) {
        }
    }

    @Test
    public void meteringPostsNotificationsAndDeletesAcceptedRecords() throws Exception {
        TestHost.startStub();
        // Selects the Int environment and the credentials that TorrariaStub's notification handler
        // checks. It answers 202 only to Basic INT_USER:INT_PASSWORD and 401 to anything else.
        TestHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("/debug/serverEnv", "Int")
                .putString("/debug/serverAuth", "INT_USER:INT_PASSWORD").commit();
        policy.setMeteringEnabled(true);
        play("tra.4");
        // The play leaves a stored record. The last waits show it is deleted once the stop
        // notification has been sent.
        MeterStore store = new MeterStore(TestHost.app());
        assertTrue(store.hasRecords());
        TestHost.await("the start notification", () -> TestHost.stubLog().contains("POST /notification/event/user/playbackStart"));
        assertTrue(TestHost.stubLog().contains("\"trackId\":\"tra.4\""));

        // Five seconds of looper time between start and stop must appear as "duration":5. The
        // trailing comma in the match keeps a value such as 50 from passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        policy.stop(TestHost.app());
        TestHost.await("the stop notification", () -> TestHost.stubLog().contains("POST /notification/event/user/playbackStop"));
        TestHost.await("the accepted record deleted", () -> !store.hasRecords());
        assertTrue(TestHost.stubLog().contains("\"duration\":5,"));
    }

    @Test
    public void playerStatesFollowErrorsBufferingAndSeeks() throws Exception {
        // Built without the service, so getState() can be checked right after each call.
        TorrariaPlayer player = new TorrariaPlayer(TestHost.app());
        player.toggleMeteringEnabled(false);
        // Before the first play there is nothing to toggle or stop.
        player.togglePause();
        player.stop();
        // togglePause and stop before any play must not fail and must leave the state at 1.
        assertEquals(1, player.getState());
        player.play(parcel("tra.5"), 0);
        // play returns in state 2 because preparation takes 100 ms of looper time.
        assertEquals(2, player.getState());
        // While preparing, a seek sets where the track starts and a toggle asks it to play.
        player.seek(30000, true);
        player.togglePause();
        // 200 ms covers the 100 ms preparation. The earlier seek and toggle make the track end in
        // state 3 at 30,000 ms or later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, player.getState());
        assertTrue(player.getPosition() >= 30000);
        ShadowMediaPlayer device = shadowOf(mediaPlayer(player));

        // Buffering start reads as state 7, and buffering end restores 3.
        device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(7, player.getState());
        device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(3, player.getState());

        // seek with false shows state 5 until the looper runs, then 4 at exactly 100,000 ms, which
        // is inside the 200,000 ms duration. Buffering events in state 4 leave it at 4.
        player.seek(100000, false);
        assertEquals(5, player.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, player.getState());
        assertEquals(100000, player.getPosition());
        device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(4, player.getState());
        // A negative target is clamped: seek(-5, true) lands at 0, and with true it ends in state
        // 3.
        player.seek(-5, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.getState());
        assertEquals(0, player.getPosition());

        // An unknown error with extra -107 leaves state 3. An IO error gives 6 and resets the
        // duration to 0. Server-died then gives 1.
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -107);
        assertEquals(3, player.getState());
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(6, player.getState());
        assertEquals(0, player.getDurationMillis());
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, player.getState());

        // A stream that can't be opened is an error, not a track left preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8080/media/tra.6-192.m4a"),
                new IOException("unreachable"));
        // The exception is tied to the URL that parcel() builds for tra.6, so state 6 holds as
        // soon as play returns.
        player.play(parcel("tra.6"), 0);
        assertEquals(6, player.getState());
    }

    @Test
    public void parcelsNeedTheirRequiredFieldsAndRoundTrip() throws Exception {
        try {
            // An empty url fails with the "cannot be null" message, so the check covers empty
            // strings as well as null.
            new TorrariaTrackParcel("", "u", "a", "c", "TRACK", "i", "AAC", "tra.1", 192, false, "k", null, null, null, null,
                    null, 0, 0, null);
            fail("a parcel without its url");
        } catch (TrackParcelException e) {
            assertEquals("trackUrl cannot be null.", e.getMessage());
        }
        try {
            new TorrariaTrackParcel("url", "u", "a", "c", "TRACK", "i", "AAC", "tra.1", 0, false, "k", null, null, null, null,
                    null, 0, 0, null);
            fail("a parcel without a bitrate");
        } catch (TrackParcelException e) {
            assertEquals("bitrate cannot be zero.", e.getMessage());
        }

        TorrariaTrackParcel sent = new TorrariaTrackParcel("url", "u", "a", "c", "TRACK", "i", "AAC", "tra.1", 320, true, "k",
                "Name", "Album", "Artist", "alb.1", "/art.jpg", 7, 8, null);
        // setDataPosition(0) rewinds after writing. Without it, CREATOR would start reading at the
        // end of the written data.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TorrariaTrackParcel got = TorrariaTrackParcel.CREATOR.createFromParcel(parcel);
        // toString equality is the round-trip check. The true flag comes back as offline, and the
        // 8, the second of the two ints, comes back as the paused icon id.
        assertEquals(sent.toString(), got.toString());
        assertTrue(got.isOffline());
        assertEquals(8, got.getNotificationIconPausedResId());
        assertNull(got.getExpandedNotificationProperties());
    }

    @Test
    public void meterStoreKeepsOneRecordAPlay() {
        MeterStore store = new MeterStore(TestHost.app());
        assertFalse(store.hasRecords());
        ContentValues values = new ContentValues();
        values.put("userId", "usr.1");
        values.put("accountType", "PREMIUM");
        values.put("clientType", "android");
        values.put("type", "TRACK");
        values.put("id", "alb.1");
        values.put("format", "AAC");
        values.put("trackId", "tra.9");
        values.put("bitrate", 192);
        values.put("offline", "true");
        values.put("started", 1000L);
        values.put("duration", 0);
        // Inserted with started 1000 and duration 0, then only duration is updated. Rows are
        // addressed by trackId together with started time.
        store.insert(values);
        ContentValues duration = new ContentValues();
        duration.put("duration", 42000);
        store.update(duration, "tra.9", 1000L);

        // Column id reads back through getSourceId, and the string "true" in offline reads back as
        // isOffline() true. The same track with started 2000 has no row.
        MeterRecord record = store.getRecord("tra.9", 1000L);
        assertEquals("usr.1", record.getUserId());
        assertEquals("alb.1", record.getSourceId());
        assertEquals(192, record.getBitrate());
        assertTrue(record.isOffline());
        assertEquals(42000, record.getDuration());
        assertNull(store.getRecord("tra.9", 2000L));
        assertEquals(1, store.getAllRecords().size());

        store.delete("tra.9", 1000L);
        assertFalse(store.hasRecords());
    }

    @Test
    public void lameDevicesMatchByPattern() {
        // ShadowBuild sets what LameDevice.getCurrentDevice() sees. The arguments are regular
        // expressions, so \\+ matches the literal plus in MP118+.
        ShadowBuild.setManufacturer("ZTE");
        ShadowBuild.setModel("Blade");
        assertTrue(new LameDevice("ZTE", ".*").equals(LameDevice.getCurrentDevice()));
        // The manufacturer stays ZTE, and changing only the model from Blade to MP118+ flips this
        // one-argument pattern from no match to match. The pattern device is the receiver of
        // equals.
        assertFalse(new LameDevice("MP118\\+").equals(LameDevice.getCurrentDevice()));
        ShadowBuild.setModel("MP118+");
        assertTrue(new LameDevice("MP118\\+").equals(LameDevice.getCurrentDevice()));
        assertFalse(new LameDevice("G3").equals(LameDevice.getCurrentDevice()));
    }
}
