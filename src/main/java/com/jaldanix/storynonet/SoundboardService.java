/*
 * An AudioService for soundboard clips that maps soundboard action strings onto the base playback
 * methods and handles audio focus itself. Pressing play while a clip is playing first seeks it to
 * the start. A receiver registered in onCreate and removed in onDestroy turns the noisy-output
 * broadcast into a pause, routed through onStartCommand. The progress, source-change and
 * playback-event hooks are left empty.
 */
package com.jaldanix.storynonet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so requestFocus and abandonFocus pass the same
     * AudioFocusRequest object. The platform matches an abandon to the request that was made.
     */
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output is about to become noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Handed straight to onStartCommand rather than sent, so it runs in this instance.
                // Only its action selects the branch there.
                Intent newIntent = new Intent("com.jaldanix.storynonet.soundboard.action.PAUSE", null, context, AudioService.class);
                newIntent.putExtra("com.jaldanix.storynonet.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(newIntent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent parentIntent) {
        // Seeks to 0 only when a clip is already playing and the player reports that it supports
        // seeking. Otherwise the base play runs unchanged.
        if (playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.supports(AudioPlayer.Command.SEEK_TO)) {
            this.player.seekTo(0);
        }
        super.play(parentIntent);
    }

    @Override
    protected final void onProgress(String source, long position) {
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getAlternateType() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        return "com.jaldanix.storynonet.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.jaldanix.storynonet.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.jaldanix.storynonet.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.jaldanix.storynonet.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.jaldanix.storynonet.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (this.focusRequest == null) {
            // Asks for transient, duckable focus and accepts delayed gain. Because
            // pause-when-ducked is set, the system does not duck automatically; the change is
            // delivered to audioFocusHelper instead.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return this.focusRequest;
    }

    @Override
    final void requestFocus() {
        // API 26 and newer use the AudioFocusRequest; older versions request focus by the
        // STREAM_MUSIC stream type. State becomes Focused only if the helper reports success, and
        // no request is made while already focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != AudioService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getFocusRequest())) {
                focusState = AudioService.FocusState.Focused;
            }
        } else if (focusState != AudioService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a successful abandon resets the state to NoFocus. On failure it stays Focused,
            // so a later call tries again.
            if (focusState == AudioService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getFocusRequest())) {
                focusState = AudioService.FocusState.NoFocus;
            }
        } else if (focusState == AudioService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            focusState = AudioService.FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each bind, wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context. Any exception is swallowed, so the service
            // still starts, but without pausing on noisy output.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions are ignored, for example when registration failed in onCreate and the
            // receiver was never registered.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing and the notification updated before the player starts. The
        // notification text is the track title followed by the playing label in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldanix.storynonet.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.jaldanix.storynonet.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.jaldanix.storynonet.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.jaldanix.storynonet.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.jaldanix.storynonet.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.jaldanix.storynonet.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.jaldanix.storynonet.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.jaldanix.storynonet.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system will not recreate the service after killing it, so commands arrive only from
        // explicit starts.
        return START_NOT_STICKY;
    }

    /**
     * This hook and the stopped, completed and error hooks below add nothing to the base handling.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackError() {
    }
}
