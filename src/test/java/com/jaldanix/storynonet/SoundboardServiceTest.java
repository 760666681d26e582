package com.jaldanix.storynonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Playback through SoundboardService, with Robolectric's MediaPlayer standing in for the device. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.jaldanix.storynonet.soundboard.action.";
    private static final String[] URLS = {"http://localhost/fox.mp3", "http://localhost/hare.mp3"};
    private static final String[] TITLES = {"The Fox", "The Hare"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void startService() {
        for (String url : URLS) {
            // Each address is registered as 60000 ms long with no preparation delay, so the 3 to 5
            // second waits below stay inside the track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Only created here; every send() starts a command on this same instance.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Runs posted work so state is settled before each assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_URLS, URLS)
                .putExtra(AudioService.EXTRA_TITLES, TITLES).putExtra(AudioService.EXTRA_INDEX, index));
    }

    private void listenFor(int seconds) {
        // Advances the clock; the shadow player's position advances with it, hence the >= checks
        // in milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String foregroundText() {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playsTheTrackAtIndexAndStops() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        play(1);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(URLS[1], service.player.source);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        // The playing notification uses id 1; the paused one in a later test uses id 2.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("The Hare (" + app.getString(R.string.audio_notification_playing) + ")", foregroundText());

        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void playingAgainAndRewindingGoBackToTheStart() {
        play(0);
        listenFor(5);
        assertTrue(service.player.getCurrentPosition() >= 5000);
        // Playing the same index again restarts from 0 instead of resuming.
        play(0);
        assertEquals(0, service.player.getCurrentPosition());
        listenFor(5);
        send("REWIND");
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void pausesAndResumesOnlyInTheirStates() {
        // From Stopped, neither PAUSE nor PLAY_IF_PAUSED changes state.
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        play(0);
        listenFor(3);
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        // Pausing leaves the foreground and posts a plain notification, id 2, with just the title;
        // resuming removes it.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("The Fox", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.getCurrentPosition() >= 3000);
        assertNull(shadowOf(notifications).getNotification(2));
        // While playing, PLAY_IF_PAUSED must not restart: position stays at least 3000 ms.
        send("PLAY_IF_PAUSED");
        assertTrue(service.player.getCurrentPosition() >= 3000);
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void skipsThroughTheQueueAndStopsAfterTheLast() {
        play(0);
        send("SKIP");
        assertEquals(URLS[1], service.player.source);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // Skipping past the second and last track stops playback.
        send("SKIP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void playsASingleAddress() {
        send(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, URLS[1]).putExtra(AudioService.EXTRA_TITLE, "Entry"));
        assertEquals(URLS[1], service.player.source);
        assertEquals("Entry (" + app.getString(R.string.audio_notification_playing) + ")", foregroundText());
    }

    @Test
    public void noisyOutputAndLostFocusPause() {
        play(0);
        // The noisy broadcast goes through the app, so the service's registered receiver must do
        // the pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("PLAY_IF_PAUSED");
        // A transient loss both pauses and records NoFocus.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void theNotificationsPauseButtonReachesTheServiceThroughTheReceiver() throws Exception {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Notification.Action pause = null;
        for (Notification.Action action : notification.actions) {
            // Matched by the title Pause, so that label must stay as it is for this lookup to find
            // the action.
            if ("Pause".contentEquals(action.title)) pause = action;
        }
        pause.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The action reaches a receiver that starts the service; Robolectric only records that
        // start, so it is delivered by hand.
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), handedOn.getComponent().getClassName());
        send(handedOn);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }
}
