/*
 * Runs playlist jobs in the background: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Each outcome
 * is reported through a local broadcast and recorded as a status. The action of the start intent
 * picks the job, and onHandleIntent runs jobs one at a time on a worker thread. A cancel intent is
 * handled in onStartCommand on the main thread, so it can flag and cancel the file or expander of
 * the job already running. A loaded or expanded playlist is kept in a static field, and the expand
 * and save jobs read it from there, so they need an earlier load or setCurrentPlaylist. Status
 * goes both to a volatile field, used when building broadcasts, and to shared preferences, which
 * the static query helpers read.
 */
package com.jaldanix.storynonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592489594_50393f4b39_PlaylistManager extends IntentService {

    /**
     * Actions, broadcast names and the preference file share this prefix, but extras use
     * EXTRA_PREFIX below, which differs, so senders and receivers must use these constants rather
     * than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.jaldanix.storynonet.Audioplayer_1592489594_50393f4b39.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.jaldanix.storynonet.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_FILE = "com.jaldanix.storynonet.Audioplayer_1592489594_50393f4b39.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; it is set by setCurrentPlaylist and by the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These four are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent works on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;

    public Audioplayer_1592489594_50393f4b39_PlaylistManager() {
        super("Audioplayer_1592489594_50393f4b39_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist read the file however old it is; without this extra the
     * load job would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489594_50393f4b39_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Lets other components check progress without binding to the service; returns UNKNOWN when no
     * status has been stored yet. Stored values always come from name() in putStatus, so valueOf
     * gets back a real constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is caught here rather than in onHandleIntent because queued intents wait behind the
     * running job. Setting the flag and cancelling the live file or expander lets that job stop
     * early.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is also queued by super, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load or expansion is
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING; a null
                // filename is simply left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a cancel during the
                    // read turns even a successfully read playlist into CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist leaves the reason in status as set by loadPlaylist
                        // (STALE, NOT_FOUND or ERROR_LOADING), and the not-loaded broadcast
                        // carries it.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four ids name parallel string arrays of files, titles, descriptions and
                    // track types that the expander combines into tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id, title and metadata of the current
                            // playlist, so the expanded playlist keeps them while its tracks come
                            // from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.author = playlist.author;
                                playlistExpander.coverImage = playlist.coverImage;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during expand, so this is
                    // checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before listeners do, and the
                            // broadcast then makes it the current playlist, so a later save writes
                            // the expanded version.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs inline in the same job, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist exists, so neither a filename nor a playlist id is known
                    // for the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The time is taken before open so age is measured from the start of the load. For example,
     * with maxAge 86400000 and a file stamped two hours earlier, the age is 7200000, so the file
     * is read and status becomes FRESH. A timestamp in the future gives a negative age and STALE,
     * while maxAge 0 or less always reads.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it while it is open.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAge = currentTimeMillis - playlistFile.timestamp;
                    if (maxAge <= 0L || (fileAge >= 0L && fileAge <= maxAge)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: saved on success, or an error with ERROR_SAVING
     * when the playlist is null, the filename is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field while status is SAVING, so onDestroy leaves this write alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so a getStatus call made right after this one
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; the field supplies the status name in
     * broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS_PREFERENCE, status);
    }

    /**
     * Also makes the loaded playlist current; nothing is sent when the playlist is null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name so receivers can tell a stale file from a missing or unreadable
        // one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries the reason; filename and playlist id are added only when the
     * failing job knew them.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
