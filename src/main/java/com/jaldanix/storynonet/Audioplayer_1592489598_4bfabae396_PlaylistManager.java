/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a saved
 * file through Playlist.PlaylistFile with an age check, EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * The static currentPlaylist is shared by every instance; a successful load or expansion replaces
 * it, and SAVE and EXPAND read from it. Every status change goes through setStatus, which also
 * persists it in SharedPreferences so the static helpers can query it from other components.
 * CANCEL is handled in onStartCommand on the main thread, so it can stop a load or expansion that
 * the worker thread is still running.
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

public class Audioplayer_1592489598_4bfabae396_PlaylistManager extends IntentService {
    
    /**
     * All action and broadcast names begin with the string returned by getActionPrefix, so a
     * receiver can match any of them by that prefix.
     */
    private static final String ACTION_LOAD = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix than the action names, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less disables the age check in loadPlaylist. When a LOAD intent omits
     * this extra, onHandleIntent falls back to MAXAGE_24HOURS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms.
     */
    protected static final long MAXAGE_24HOURS = 86400000;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and only to true, so once CANCEL arrives every later LOAD or
     * EXPAND on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object for whichever load or save ran last, so a cancel can reach a read that
     * is still in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist survives after the service stops and is shared with callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.jaldanix.storynonet.Audioplayer_1592489598_4bfabae396.PlaylistManager.";
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored yet. Only
     * saveStatus writes this key, always with an enum name(), so valueOf can resolve it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    public Audioplayer_1592489598_4bfabae396_PlaylistManager() {
        super("Audioplayer_1592489598_4bfabae396_PlaylistManager");
    }

    /**
     * Creates an intent for the LOAD action with the given filename and no
     * age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Putting 0L explicitly overrides the 24-hour default, so a playlist loaded through this
        // intent is never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489598_4bfabae396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this broadcaster. onCreate runs before any intent is
        // handled, so it is set before first use.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is currently writing a save is left untouched. Only a pending or running
        // load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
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
                // An intent without the max-age extra gets the 24-hour limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAXAGE_24HOURS);
                // A null or empty filename fails immediately. broadcastError leaves a null
                // filename out of the error intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the resulting status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) itself; this branch only chooses which broadcast to send.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can show up in any of three places: the flag, the loader's state,
                    // or the expander, which onStartCommand also cancels. Any one of them turns
                    // the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left,
                            // for example STALE when the file was too old.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that an earlier load, expansion or
                // setCurrentPlaylist stored; it does nothing useful without one.
                final Playlist loaded = Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist;
                if (loaded != null) {
                    final String loadedid = loaded.id;
                    // The four array resource ids must all be supplied by the caller; a missing
                    // extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    Playlist expanded = null;
                    // A cancel that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and title;
                            // expandPlaylist copies the remaining header fields into it.
                            playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (playlistExpander != null) {
                                expanded = expandPlaylist(loaded, res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId), res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId));
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expander cancelled mid-run
                    // is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast, and
                        // broadcastPlaylistExpanded then makes it the current playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // Saving runs in the same request, so the persisted status moves on
                            // from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedid);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a saved Playlist from the given file. Checks for maxAge, only
     * returning saved Playlist files that are younger than maxAge. A maxAge of
     * zero or less is ignored and any saved Playlist will be returned no matter
     * how old. Strictly speaking, maxAge represents the maximum difference
     * between timeNow and the file's last edit time.
     * 
     * @param filename
     * @return the Playlist or null (failure)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader is stored in the field before open() so that onStartCommand can mark it
        // cancelled while the file is being read.
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            long timeNow;
            try {
                // The time is taken before opening the file, so the time spent reading does not
                // count toward the file's age.
                timeNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled : the caller reports it. Failed : an error
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000 and a file timestamped 25 hours ago, age is
                    // 90000000, which exceeds maxAge, so the status is STALE and null is returned.
                    // A timestamp in the future gives a negative age and is also treated as STALE.
                    long age = timeNow - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH and AudioService is notified here. currentPlaylist
                        // is replaced only later, in broadcastPlaylistLoaded, and only when the
                        // load was not cancelled.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves the given Playlist to the given file and broadcasts the result.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The playlist and filename must both be present before anything is written; otherwise the
        // error broadcast carries only the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the playlistLoader field. Because status is SAVING at this point,
            // onDestroy will not mark this writer cancelled.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Copies the header data of the given Playlist into the expander and
     * expands it into individual items from the given string arrays.
     * 
     * @param files the track files
     * @param titles the track titles
     * @param descriptions the track descriptions
     * @param trackTypes the track types
     */
    private Playlist expandPlaylist(Playlist playlist, String[] files, String[] titles,
            String[] descriptions, String[] trackTypes) {
        Playlist expanded = null;
        if (this.playlistExpander != null) {
            playlistExpander.description = playlist.description;
            playlistExpander.genre = playlist.genre;
            playlistExpander.author = playlist.author;
            playlistExpander.coverImage = playlist.coverImage;
            // The header fields must be copied before expand(), so that build() produces a
            // playlist that keeps the original description, genre, author and cover.
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        }
        return expanded;
    }
    
    /**
     * Stores the loaded Playlist as the current one and broadcasts the
     * filename and the playlist id.
     * 
     * @param filename
     * @param loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist loaded) {
        if (loaded != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so a receiver that calls
            // getCurrentPlaylist sees the newly loaded playlist.
            Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist = loaded;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts the current status and the filename of a Playlist that was
     * not loaded.
     * 
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains why nothing was loaded, for example STALE or NOT_FOUND.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Stores the expanded Playlist as the current one and broadcasts its
     * playlist id.
     * 
     * @param expanded
     */
    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one before receivers are notified.
            Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL has to act here: onHandleIntent would reach this intent only after the work
            // it interrupts had finished, because intents are handled one at a time on the worker
            // thread.
            if (ACTION_CANCEL.equals(action)) {
                // flag cancelled, stop any running load or expansion and stop the service
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also triggers onDestroy, which repeats the loader and
                // expander cancellation for any work still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent deliberately does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the filename of the Playlist that was saved.
     * 
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts the current status as an error to all interested listeners.
     * 
     * @param file filename parameter (optional, only for saving to and loading from files)
     * @param loadedid playlist id (optional, only for expanding)
     */
    private void broadcastError(String file, String loadedid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure occurred from the status name, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            i.putExtra(EXTRA_FILENAME, file); // optional
        }
        if (loadedid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, loadedid); // optional
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other components install a playlist, which later SAVE and EXPAND requests will then
     * operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489598_4bfabae396_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted copy in step, so readStatus in other components
     * sees the same value as this instance.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        saveStatus(PREF_STATUS, newstatus);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the new status is stored before the worker
                // continues; blocking here is acceptable off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work without
     * a running service. A status such as LOADING stays stored until a later setStatus replaces
     * it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
