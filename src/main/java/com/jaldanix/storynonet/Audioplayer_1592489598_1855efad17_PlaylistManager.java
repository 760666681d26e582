/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file and may reject it as
 * stale. An expand builds a larger playlist from string-array resources, using the currently
 * loaded playlist as the base, and can then save it. Progress is kept in the volatile status field
 * and also written to shared preferences, so the static helpers can query it from any
 * ContextWrapper. The loaded playlist is held in a static field, so separate service instances
 * share it. A cancel request is handled in onStartCommand, on the main thread, and the worker
 * picks it up through volatile flags.
 */
package com.jaldanix.storynonet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldanix.storynonet.Playlist.PlaylistExpander;
import com.jaldanix.storynonet.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1592489598_1855efad17_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch taken in onHandleIntent; each one begins with the prefix
     * returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Result broadcasts are sent only through LocalBroadcastManager, so they reach receivers in
     * this app process and nowhere else.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME = "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000. This is the default maximum age when a load
     * intent carries no age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private static final String EXTRA_STATUS_STORAGE_KEY = "STATUS";
    /**
     * Kept in memory for the broadcasts and mirrored to preferences by setStatus. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current expander and file handler are shared with the main thread, which can mark them
     * cancelled while the worker is running them.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile loader;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist survives between service instances. An expand or save reads it as
     * its input, and a successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * The age extra is 0, and loadPlaylist treats that as no limit. A missing age extra would
     * instead fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489598_1855efad17_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist, or null when the file is missing, has failed, was cancelled or is
     * stale. Each case records its own status, except cancellation, which the caller detects and
     * reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new PlaylistFile();
        if(loader != null) {
            try {
                // The clock is read before the file is opened, so the time spent opening does not
                // add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled open returns null without changing status. onHandleIntent then sees
                // loader.isCancelled() and records CANCELLED_LOADING.
                if(loader.isCancelled() || loader.isFailed())
                    return p;

                long ageMillisecs = currentTimeMillis - loader.timestamp;
                // A timestamp in the future gives a negative age and is treated as stale. For
                // example, with maxAge 86400000 and a file written 172800000 ms ago, the age
                // exceeds the limit, so the status is STALE and null is returned.
                if ((maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before the loaded broadcast
                    // goes out in onHandleIntent.
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status last persisted by setStatus. It returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(EXTRA_STATUS_STORAGE_KEY))){
            String name = prefs.getString(EXTRA_STATUS_STORAGE_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(name);
        }
        return s;
    }

    /**
     * The shared prefix of every action and broadcast string in this class. The extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.jaldanix.storynonet.Audioplayer_1592489598_1855efad17.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Save playlist to the specified file.
     *
     * @param playlist The playlist to save, should not be null.
     * @param filename The file to save playlist to, may be null, or blank
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error path below
        // without touching the file.
        if((playlist != null) && (filename != null) && (!filename.equals(""))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistFile(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input and on an IOException. The error broadcast carries the
        // ERROR_SAVING status and the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status must be set before a broadcast is sent, because broadcastError copies the current
     * status into the intent.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(EXTRA_STATUS_STORAGE_KEY, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static check such as isExpanding made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Both identifiers are optional; only the non-null ones are added. Receivers use the STATUS
     * extra to tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read persisted state rather than the instance field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1592489598_1855efad17_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1592489598_1855efad17_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so the broadcasts depend on onCreate having
        // run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending file operation is cancelled only when the status is not SAVING, so
        // a save is not cut off mid-write. An active expansion is cancelled in every case.
        if((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistFile.FileState.CANCELLED;
        if((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit is one day. The value 0 from
                // createLoadIntent disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if(filename != null && (!"".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, whatever the result, so a cancel that
                    // arrives mid-load is reported as CANCELLED_LOADING instead of as loaded or
                    // not loaded.
                    if(cancelRequested
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(p != null) {
                        if(p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getLoadedPlaylist sees the new one.
                            loadedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // This covers a stale file, a missing file and a failed read. The STATUS
                        // extra says which: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as an error right
                    // away.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static loaded playlist. If nothing has been loaded, it
                // goes straight to ERROR_EXPANDING.
                Playlist p = loadedPlaylist;
                boolean saveAfterExpanding = false;
                String filename = null;
                String id = (p != null) ? p.id : null;
                Playlist expanded = null;
                if(p != null) {
                    // Each resource id defaults to 0 when its extra is missing, and that id is
                    // then passed to getStringArray as is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename stops the flag from being read. A null filename still
                    // reads it, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before this point prevents the expander from being
                    // created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its author, genre, description and
                                // cover from the playlist it was built from.
                                expander.author = p.author;
                                expander.genre = p.genre;
                                expander.description = p.description;
                                expander.coverImage = p.coverImage;
                                expanded = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // A cancel during expand() is detected here, even if a result was built, and
                    // that result is then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before loadedPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The save runs in the same request, after the expanded broadcast, and sends its
                // own saved or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is currently in loadedPlaylist, which may be the result of an
                // earlier expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work that
            // is already running on the worker. It sets the flag, marks the active loader and
            // expander cancelled, and stops the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if(loader != null)
                    loader.state = PlaylistFile.FileState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued as well; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
