/*
 * Keeps a queue of addresses and titles with a current index and drives one AudioPlayer through
 * reset, setDataSource and prepareAsync. A PlaybackState decides what each command does. Concrete
 * subclasses supply the notification ids, the button actions, focus handling and the progress and
 * lifecycle callbacks, and onPrepared is left to them. While playing, the notification holds the
 * service in the foreground.
 */
package com.jaldanix.storynonet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a queue of audio addresses in the foreground, with a notification that names the
 * playlist and the track and whose buttons are broadcast to the app.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String EXTRA_URLS = "com.jaldanix.storynonet.extra.URLS";
    public static final String EXTRA_TITLES = "com.jaldanix.storynonet.extra.TITLES";
    public static final String EXTRA_INDEX = "com.jaldanix.storynonet.extra.INDEX";
    public static final String EXTRA_URL = "com.jaldanix.storynonet.extra.URL";
    public static final String EXTRA_TITLE = "com.jaldanix.storynonet.extra.TITLE";
    private static final String CHANNEL = "audio_playback";

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    /** The header of the playlist last loaded or expanded; its title heads the notification. */
    static volatile Playlist playlist;

    /**
     * Every command reads this to choose between resume, pause, rewind and restart. Preparing
     * blocks resume and rewind until the player is ready.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Written by AudioFocusHelper's listener, not by the focus requests made here.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    /**
     * urls and titles are parallel arrays and index points into urls. titles may be null or
     * shorter than urls.
     */
    private String[] urls;
    private String[] titles;
    private int index;
    private NotificationManager notificationManager;

    /** Called by a playlist manager when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    abstract int getServiceType();

    abstract int getAlternateType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getFocusRequest();

    abstract void requestFocus();

    abstract void abandonFocus();

    protected abstract void onProgress(String source, long position);

    protected abstract void onSourceChanged(String source);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackError();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Plays the track at INDEX of the queue in URLS and TITLES; without URLS, the current queue.
     * The track that is already loaded goes on where it is.
     */
    void play(Intent intent) {
        // A fresh URLS array replaces the whole queue. Without one, the current queue and index
        // stay, so a bare PLAY resumes or restarts the current track.
        String[] newUrls = intent.getStringArrayExtra(EXTRA_URLS);
        if (newUrls != null) {
            urls = newUrls;
            titles = intent.getStringArrayExtra(EXTRA_TITLES);
            index = intent.getIntExtra(EXTRA_INDEX, 0);
        }
        // Nothing plays when no queue was ever given or INDEX lies past its end.
        if (urls == null || index >= urls.length) return;
        // player.source is set only after setDataSource succeeds, so it matches only the track
        // already loaded. A track that is still preparing is loaded again.
        if (player != null && playbackState != PlaybackState.Preparing && urls[index].equals(player.source)) {
            resume();
        } else {
            playCurrent();
        }
    }

    private void resume() {
        requestFocus();
        // The state is set before the notification is posted, so updateNotification posts the
        // foreground version.
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** Plays the single address in URL, named by TITLE. */
    void playUrl(Intent intent) {
        urls = new String[] {intent.getStringExtra(EXTRA_URL)};
        titles = new String[] {intent.getStringExtra(EXTRA_TITLE)};
        index = 0;
        playCurrent();
    }

    private void playCurrent() {
        requestFocus();
        // The player is built once, with this service as all three listeners. Later tracks reset
        // it, which returns it to the idle state that setDataSource needs.
        if (player == null) {
            player = new AudioPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            player.setDataSource(urls[index]);
        } catch (IOException | RuntimeException e) {
            // A bad address goes through onError, which reports the error and stops, releasing the
            // player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Preparing is set before prepareAsync so that commands arriving meanwhile do not resume
        // or seek an unprepared player.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(urls[index]);
        player.prepareAsync();
    }

    void startPlayer() {
        player.start();
    }

    /** Pauses playback; a pause that reaches a service that is not playing is ignored. */
    void pause(boolean ignoreIfStopped) {
        // Only a playing track pauses. The position is reported before the state changes, so the
        // subclass can keep where playback stopped.
        if (playbackState != PlaybackState.Playing) return;
        player.pause();
        onProgress(player.source, player.getCurrentPosition());
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getTrackTitle());
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) resume();
    }

    /** Plays the next track of the queue, or stops after the last. */
    void skip() {
        // Example: with three addresses and index 1, the next index is 2. At index 2, 3 < 3 fails
        // and playback stops.
        if (urls != null && index + 1 < urls.length) {
            index++;
            playCurrent();
        } else {
            stop();
        }
    }

    /** Goes back to the start of the track. */
    void rewind() {
        // Seeking needs a prepared player and a source with a known length; sources without a
        // duration are left as they are.
        if (player != null && playbackState != PlaybackState.Preparing && player.supports(AudioPlayer.Command.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Captured before the state is reset, so onPlaybackStopped fires only on a real change and
        // not on a repeated stop or on onDestroy after a stop.
        boolean wasStopped = playbackState == PlaybackState.Stopped;
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        // Both notifications are removed: the foreground one here, and the paused one posted under
        // the alternate id on the next line.
        stopForeground(true);
        notificationManager.cancel(getAlternateType());
        if (!wasStopped) onPlaybackStopped();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getTrackTitle() {
        if (urls == null) return "";
        // Falls back to the address when there are no titles, too few titles, or a null entry at
        // this index.
        return titles != null && index < titles.length && titles[index] != null ? titles[index] : urls[index];
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    /**
     * Shows the notification with the given text: in the foreground under {@link #getServiceType()}
     * while playing; out of it, under {@link #getAlternateType()}, while paused.
     */
    void updateNotification(String text) {
        boolean paused = playbackState == PlaybackState.Paused;
        // The static header is read once so one notification uses a single value. Without a
        // header, the app name is the title.
        Playlist header = playlist;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(header != null ? header.title : getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(!paused)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.rewind), button(getRewindAction()))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.play : R.string.pause), button(paused ? getPlayAction() : getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip), button(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), button(getStopAction()));
        // A paused notification leaves the foreground and is posted on its own, not ongoing, so it
        // can be dismissed. Playing again cancels it and takes the foreground back.
        if (paused) {
            stopForeground(true);
            notificationManager.notify(getAlternateType(), builder.build());
        } else {
            notificationManager.cancel(getAlternateType());
            startForeground(getServiceType(), builder.build());
        }
    }

    private PendingIntent button(String action) {
        // The broadcast is kept inside this package, and the action's hash is the request code for
        // each button's PendingIntent.
        Intent intent = new Intent(action).setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a track ends, the queue moves to the next track, or stops after the last.
        onPlaybackCompleted();
        skip();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }
}
