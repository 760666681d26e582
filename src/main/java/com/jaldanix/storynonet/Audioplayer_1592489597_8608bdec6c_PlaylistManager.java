/*
 * Runs playlist work on a single background worker thread: loading a playlist from a file,
 * expanding the current playlist with track details taken from string-array resources, and saving
 * a playlist to a file. Each request arrives as an Intent whose action picks the branch in
 * onHandleIntent, and results go out as local broadcasts carrying the file name, the playlist id
 * or a status name. Every status change passes through setStatus, which stores it in a field and
 * in SharedPreferences, so the static readStatus and is… helpers can report progress from anywhere
 * in the app. The loaded or expanded playlist is kept in a static field that later expand and save
 * requests read. A CANCEL action is caught in onStartCommand before it is queued, so it can stop
 * work already under way.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1592489597_8608bdec6c_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load or
     * expand, is read by expand and save requests and by getCurrentPlaylist, and can also be set
     * from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
     * main thread, can mark an in-progress load or save as cancelled; volatile so that thread sees
     * the newest instance.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Plays the same role as playlistLoader, for the expansion in progress, so it can be cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread. Nothing shown sets
     * it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * send its name, so the matching status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     */
    private static final String PREFERENCES = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the playlist file in milliseconds; a value of 0 or less switches off the
     * stale check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast stuff
    public static final String BROADCAST_ERROR = "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can map it
     * back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";

    public Audioplayer_1592489597_8608bdec6c_PlaylistManager() {
        // The name passed to the IntentService constructor is used to name its worker thread.
        super(Audioplayer_1592489597_8608bdec6c_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a {@link android.content.Intent} for loading a playlist.
     *
     * @param context The {@link android.content.Context} to use.
     * @param filename The location of the playlist file to read.
     * @return The {@link android.content.Intent}. Callers can send this
     * to an {@link android.app.IntentService} to initiate loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this class as an explicit component, so only this service receives the request.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489597_8608bdec6c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the stale check, so a load started this way reads the file
        // however old it is. The one-day default in onHandleIntent applies only to intents that
        // lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long staleAge) {
        // Stays null on every path except a fresh read. The status set along the way tells the
        // caller why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
        // cancelled without failing.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example with staleAge 86400000 (one day): a file stamped two days earlier
                    // gives an age of 172800000, which exceeds staleAge, so the status becomes
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also treated as stale.
                    long age = now - playlistLoader.timestamp;
                    // Don't automatically reload stale playlists.
                    if ((staleAge > 0) && ((age < 0) || (age > staleAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks the cancel
                        // flag. A cancel that lands after this point still leaves AudioService
                        // notified, even though the request is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the service the last time it checked in. If the
     * service is killed for some reason then this status may be out of date.
     *
     * @param context The {@link android.content.ContextWrapper} to use.
     * @return The last status to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned as UNKNOWN when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            // The stored string always comes from writeStatusPref, which writes an enum constant's
            // name, so valueOf maps it back to that constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ names use a shorter prefix
     * and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.PlaylistManager.";
    }

    /**
     * Sets the currentPlaylist.
     *
     * @param playlist The currentPlaylist to save.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // okay stays false for a null playlist, a null or empty filename, or an IOException from
        // save. All three cases end in ERROR_SAVING and an error broadcast.
        boolean okay = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // The status stays SAVING while the write runs. onDestroy checks for this value and
            // leaves the loader alone, so the write is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after SAVED is written, so a receiver that calls readStatus sees
                    // the final state.
                    broadcastPlaylistSaved(filename);
                    okay = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!okay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves the filename extra off.
            broadcastError(filename, null);
        }   
    }

    /**
     * Writes the status to the SharedPreferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Updates the field first for this instance's broadcasts, then the preference for the
        // static readers.
        writeStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written to storage; this runs on the worker
                // thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
        
    }

    /**
     * Returns a currentPlaylist if there is one, or null if not.
     *
     * @return The {@link #currentPlaylist}.
     */
    static Playlist getCurrentPlaylist() {
        // null until a load or expand succeeds or setCurrentPlaylist is called.
        return Audioplayer_1592489597_8608bdec6c_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns whether or not the service is expanding a {@link Playlist}.
     *
     * @param context The {@link android.content.ContextWrapper} to use.
     * @return True if the service is expanding, false if it isn't.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the preference rather than an instance field, so it works from static context. It
        // reflects whatever the last running instance wrote, even if that instance was killed
        // mid-task.
        PlaylistStatus status = Audioplayer_1592489597_8608bdec6c_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the service is loading a {@link Playlist} or
     * expanding one.
     *
     * @param context The {@link android.content.ContextWrapper} to use.
     * @return True if the service is loading, false if it isn't.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = Audioplayer_1592489597_8608bdec6c_PlaylistManager.readStatus(context);
        // Only LOADING and EXPANDING count. STALE, NOT_FOUND and the error or finished states all
        // return false.
        if ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * Returns whether or not the service is saving a {@link Playlist} or
     * expanding one.
     *
     * @param context The {@link android.content.ContextWrapper} to use.
     * @return True if the service is saving, false if it isn't.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = Audioplayer_1592489597_8608bdec6c_PlaylistManager.readStatus(context);
        // EXPANDING counts as saving because an expand can end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        if ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager. onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any of them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and expanding
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled whatever the current status is.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so observers can see that
                // work has started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the load result. If the flag or either
                    // worker reports a cancel, any loaded playlist is dropped and currentPlaylist
                    // stays unchanged.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent broadcastResultIntent = new Intent();
                        broadcastResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastResultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastResultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds, so a load or
                // setCurrentPlaylist must come first. Otherwise the request ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0 when its extra is missing. Each one must name a
                    // string-array resource for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving is considered only when the filename is not the empty string. A null
                    // filename passes this check, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work and reports the source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is created for each request so onStartCommand can
                            // cancel this one. Only the id and title go through the constructor;
                            // the other metadata is copied from the source on the lines below.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.coverImage = sourcePlaylist.coverImage;

                                // build() produces the playlist that replaces currentPlaylist on
                                // success.
                                expandedPlaylist = playlistExpander.expand(fileNames, trackTitles,
                                    trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns and takes precedence even when a playlist was
                    // built; that playlist is then discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: status, AudioService, currentPlaylist, broadcast, then the
                            // optional save. The save moves the status to SAVING and then to SAVED
                            // or ERROR_SAVING, with its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcastResultIntent = new Intent();
                            broadcastResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastResultIntent);
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if currentPlaylist is null it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Gets handled by onStartCommand() so ignore this.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        // Runs on the main thread as soon as the cancel arrives, whereas onHandleIntent would see
        // it only after the queued work finishes. That is why the flags are set here.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            /* Stop loading and expanding. */
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no start id asks the service to stop; onDestroy then runs its own
            // cancellation checks.
            stopSelf();
        }
        // The cancel intent is still handed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
