/*
 * Lists the tracks of a playlist that a playlist manager loads, or otherwise expands from resource
 * arrays, and sends play and control commands to SoundboardService. On creation it registers for
 * playlist and cache broadcasts, binds the cache service and asks for this screen's playlist file;
 * the broadcasts then fill the list. A tap queues the audio tracks, using cached copies where
 * there are any, while playlist tracks are read first. The context menu shows tags in two dialogs,
 * or downloads and deletes cached copies.
 */
package com.jaldanix.storynonet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: lists the tracks of its playlist, plays them through SoundboardService, shows
 * their tags, downloads them into its own audio cache, and shows the playback controls while a
 * track plays. The other player screens extend it, each handing it its own playlist manager,
 * closures and flag through the hooks below.
 */
public class Audioplayer_1592489595_4dfe9b043b extends Activity {
    /**
     * Prefix of the SoundboardService actions; each command appends its name, such as PLAY or
     * STOP.
     */
    static final String SOUNDBOARD_ACTION = "com.jaldanix.storynonet.soundboard.action.";
    private static final String AUDIO_CACHE_BROADCAST = "com.jaldanix.storynonet.AudioCache.broadcast.";
    private static final String EXTRA = "com.jaldanix.storynonet.extra.";
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE_DOWNLOAD = 3;

    /**
     * The message that trackLoaded shows when a playlist track yields no address.
     */
    String lastErrorMessage;
    /**
     * The info fields are filled by the track info closures, and updateTrackInfo passes them to
     * setTrackInfo, which keeps the text of dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * The base flag that trackInfoShown returns; dialog 2 is built only while it is true.
     */
    boolean trackInfoRequested;

    /**
     * Kept parallel to the adapter's titles, so a list position indexes it directly. It stays
     * empty until a playlist arrives.
     */
    AudioItem[] items = new AudioItem[0];
    /**
     * Null until the cache service is bound, and null again after it disconnects; each use here
     * checks for that.
     */
    CacheOwner cacheOwner;
    /**
     * Set while tags are being read; the closures clear it through trackInfoLoaderFinished.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Set while a playlist track is being read, so onDestroy can cancel it; onTrackLoaded clears
     * it.
     */
    PlaylistLoader playlistLoader;
    ListView trackList;
    SlidingPanel controls;
    private String trackInfoTitle;
    private String trackInfoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each registered action is the prefix plus "broadcast." plus a name, so what remains
            // looks like broadcast.ERROR. PLAYLIST_LOADED and PLAYLIST_EXPANDED both reach the
            // last branch and list the tracks.
            String broadcast = intent.getAction().substring(playlistActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // No saved playlist yet, so one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(broadcast)) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.STATUS)), Toast.LENGTH_LONG).show();
            } else {
                listTracks();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the only registered action without its own branch. It shows the
            // ERROR_MESSAGE extra if there is one, otherwise a non-empty FILE extra, otherwise
            // nothing.
            String broadcast = intent.getAction().substring(AUDIO_CACHE_BROADCAST.length());
            String message = null;
            if ("DOWNLOADED".equals(broadcast)) {
                message = getString(R.string.download_finished);
            } else if ("ALREADY_IN_CACHE".equals(broadcast)) {
                message = getString(R.string.download_already_cached);
            } else if ("DELETED".equals(broadcast)) {
                message = getString(R.string.download_deleted);
            } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            } else if (!intent.getStringExtra(EXTRA + "FILE").isEmpty()) {
                message = intent.getStringExtra(EXTRA + "FILE");
            }
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a local one, so the service object is used directly.
            cacheOwner = ((LocalBinder<AudioCacheService>) binder).getService();
            // getClass gives the running subclass, so each player screen keeps its own cache file,
            // such as Audioplayer_1592489594_501b8804ff.cache.
            cacheOwner.setActiveFile(Audioplayer_1592489595_4dfe9b043b.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheOwner = null;
        }
    };

    // The hooks through which each player screen hands over its own parts

    String playlistActionPrefix() {
        return Audioplayer_1592489595_4dfe9b043b_PlaylistManager.prefix();
    }

    Class<?> playlistManagerClass() {
        return Audioplayer_1592489595_4dfe9b043b_PlaylistManager.class;
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489595_4dfe9b043b_PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489595_4dfe9b043b_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489595_4dfe9b043b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each load and info request gets fresh closures bound to this screen and the item; subclasses
     * swap in their own classes here.
     */
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1592489595_4dfe9b043b_TrackLoadCallback(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489595_4dfe9b043b_TrackInfoPresenter(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489595_4dfe9b043b_TrackInfoUpdater(this, item);
    }

    Runnable newTrackInfoError() {
        return new Audioplayer_1592489595_4dfe9b043b_TrackInfoErrorNotifier(this);
    }

    /** Set by the closures once the track info is there; dialog 2 is built only then. */
    boolean trackInfoShown() {
        return trackInfoRequested;
    }

    /**
     * Static so the closures can call it. A subclass can hide it with its own static of the same
     * signature to pass a different message field.
     */
    static void trackLoaded(Audioplayer_1592489595_4dfe9b043b activity, AudioItem item, PlaylistResult result) {
        activity.onTrackLoaded(item, result, activity.lastErrorMessage);
    }

    /**
     * Dialog 2 ends with infoUrl here; a subclass can hide this method to pass a different last
     * detail.
     */
    static void updateTrackInfo(Audioplayer_1592489595_4dfe9b043b activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoUrl);
    }

    /** The running TrackInfoLoader is finished. */
    static void trackInfoLoaderFinished(Audioplayer_1592489595_4dfe9b043b activity) {
        activity.trackInfoLoader = null;
    }

    /** Dialog 2 is built afresh when it is shown next. */
    static void resetTrackInfoDialog(Audioplayer_1592489595_4dfe9b043b activity) {
        // Activity keeps a managed dialog once it has been created, so without this removal
        // showDialog(2) would show the old text.
        activity.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.tracks);
        // The position indexes items, which listTracks keeps parallel to the adapter.
        trackList.setOnItemClickListener((parent, view, position, id) -> onTrackClicked(items[position]));
        registerForContextMenu(trackList);
        controls = findViewById(R.id.controls);
        controlButton(R.id.play, "PLAY_IF_PAUSED");
        controlButton(R.id.pause, "PAUSE_IF_PLAYING");
        controlButton(R.id.stop, "STOP");
        controlButton(R.id.skip, "SKIP");
        controlButton(R.id.rewind, "REWIND");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Each action is the manager's prefix plus "broadcast." plus the name, which is what
        // playlistReceiver strips off.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(playlistActionPrefix() + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String broadcast : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            cacheFilter.addAction(AUDIO_CACHE_BROADCAST + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // cacheOwner stays null until this binding connects, so taps before then play the network
        // addresses.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The load names the file that expandPlaylist also saves under; the answer comes back as a
        // playlist broadcast.
        startService(createLoadIntent(getClass().getSimpleName() + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        // A playlist read still running is cancelled so its listener does not act on a destroyed
        // screen; onTrackLoaded also checks isDestroyed.
        if (playlistLoader != null) playlistLoader.cancel();
        super.onDestroy();
    }

    private void controlButton(int id, String action) {
        findViewById(id).setOnClickListener(view -> {
            // setClass makes the action intent explicit for SoundboardService.
            startService(new Intent(SOUNDBOARD_ACTION + action).setClass(this, SoundboardService.class));
            // STOP also hides the controls panel; the other buttons leave it shown.
            if ("STOP".equals(action)) controls.hide();
        });
    }

    /** Expands the playlist, with this screen's label as its title, from the tracks in the arrays. */
    private void expandPlaylist() {
        // The header, named after this class and titled with the screen label, is set before the
        // expand request is sent.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        Intent intent = new Intent(playlistActionPrefix() + "action.EXPAND", null, this, playlistManagerClass());
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.FILES_RES_ID, R.array.audio_files);
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.TITLES_RES_ID, R.array.audio_titles);
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, R.array.audio_descriptions);
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.audio_track_types);
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.FILENAME, getClass().getSimpleName() + ".playlist");
        // Asks for the expanded playlist to be saved under the same name the load in onCreate
        // looks for, so a later start can load it.
        intent.putExtra(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void listTracks() {
        Playlist playlist = getCurrentPlaylist();
        // Without a current playlist, the list is emptied.
        items = playlist != null ? playlist.items : new AudioItem[0];
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) titles[i] = items[i].title;
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void onTrackClicked(AudioItem item) {
        if (AudioItem.PLAYLIST.equals(item.type)) {
            // A playlist track must be read first; its listener then hands the result to
            // onTrackLoaded.
            playlistLoader = new PlaylistLoader(this, item.url, newLoadListener(item));
            playlistLoader.start();
            return;
        }
        // The queue: the audio tracks, each from the cache where it holds the track
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        int index = 0;
        for (AudioItem track : items) {
            // Only audio tracks join the queue, and index counts within the queue. For items audio
            // A, playlist P, audio B, tapping B gives index 1.
            if (!AudioItem.AUDIO.equals(track.type)) continue;
            if (track == item) index = urls.size();
            // The cache is checked only while the service is bound; before that, every track plays
            // from its address.
            urls.add(cacheOwner != null && cacheOwner.isItemCached(track.url) ? cacheOwner.getItemPath(track.url) : track.url);
            titles.add(track.title);
        }
        startService(new Intent(SOUNDBOARD_ACTION + "PLAY").setClass(this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URLS, urls.toArray(new String[0]))
                .putExtra(AudioService.EXTRA_TITLES, titles.toArray(new String[0]))
                .putExtra(AudioService.EXTRA_INDEX, index));
        controls.show();
    }

    /** Plays the first entry of a playlist track, or shows the message kept when it had none. */
    void onTrackLoaded(AudioItem item, PlaylistResult result, String errorMessage) {
        // Cleared first, since the read is over whether or not the screen still exists.
        playlistLoader = null;
        if (isDestroyed()) return;
        // Only the first entry plays, as a single URL command; if its title is null, the item's
        // own title is used.
        if (!result.urls.isEmpty()) {
            String title = result.titles.get(0);
            startService(new Intent(SOUNDBOARD_ACTION + "URL").setClass(this, SoundboardService.class)
                    .putExtra(AudioService.EXTRA_URL, result.urls.get(0))
                    .putExtra(AudioService.EXTRA_TITLE, title != null ? title : item.title));
            controls.show();
        } else if (errorMessage != null) {
            // With no entries, a kept message is shown; if there is none, nothing is shown.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Keeps what dialog 2 shows: the title, and the details that are not empty, one a line. */
    void setTrackInfo(String title, String... details) {
        StringBuilder text = new StringBuilder();
        for (String detail : details) {
            // Example: details artist, "", genre, null, description give the three lines artist,
            // genre and description, joined by newlines.
            if (detail != null && !detail.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(detail);
        }
        trackInfoTitle = title;
        trackInfoText = text.toString();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog appears at once; the presenter, the fallback and the error runnable
        // each remove it.
        showDialog(3);
        if (AudioItem.PLAYLIST.equals(item.type)) {
            // Playlist tracks have no tags to read, so the fallback fills the dialog right away on
            // this thread.
            newTrackInfoFallback(item).run();
        } else {
            // The loader gets the success callback and the error runnable; the presenter and the
            // fallback clear this field when they run.
            trackInfoLoader = new TrackInfoLoader(item.url, newTrackInfoCallback(item), newTrackInfoError());
            trackInfoLoader.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.track_info_loading));
            return progress;
        }
        // Dialog 2 is built only once the info is in; otherwise the id falls to Activity's default
        // handling.
        if (id == 2 && trackInfoShown()) {
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 1, R.string.download);
        menu.add(0, MENU_DELETE_DOWNLOAD, 2, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu's list position indexes items, as it does for taps.
        AudioItem item = items[((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position];
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Download and delete are ignored while the cache service is not bound.
                if (cacheOwner != null) cacheOwner.download(item.url, false, false, null);
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (cacheOwner != null) cacheOwner.deleteCacheFile(item.url);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }
}
