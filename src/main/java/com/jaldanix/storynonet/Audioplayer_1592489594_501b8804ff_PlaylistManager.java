/*
 * Runs playlist work on a background service queue: loading a saved playlist file, expanding the
 * current playlist from four string-array resources, and saving it. Each job starts from an intent
 * whose action picks a branch in onHandleIntent. Every step records its state through setStatus,
 * which keeps it in a field and in shared preferences so static helpers such as isExpanding can
 * read it from other components. Results go back as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field that later expand and save intents read. A cancel intent is
 * caught in onStartCommand before it is queued, and it flags the running loader or expander.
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

public class Audioplayer_1592489594_501b8804ff_PlaylistManager extends IntentService {
	/**
	 * loader and expander point at the work in progress so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel it; volatile makes those writes visible to the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset in this class, so later load or expand intents on the
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so the playlist outlives a single service instance; only a successful load or expand
	 * replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1592489594_501b8804ff_PlaylistManager() {
		super("Audioplayer_1592489594_501b8804ff_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
				// Without this extra the age limit is one day (86400000 ms); createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because a cancel can arrive on the main thread while
				// loadPlaylist runs; a cancelled load is reported as CANCELLED_LOADING even if a
				// playlist was read.
				if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result carries the status that loadPlaylist left behind, such as
					// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist kept by an earlier load or expand, not on a
				// file.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept before playlist is replaced or set to null, so the error broadcasts below
				// can still name it.
				final String playlistId = playlist.id; 

				// Each id defaults to 0 when absent; all four must name string-array resources for
				// expansion to succeed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descs = resources.getStringArray(descsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The expander's constructor takes only id and title, so the remaining
						// metadata is copied across before building.
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.coverImage = playlist.coverImage;

						playlist = expander.expand(files, titles, descs, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				
				// expand can be cancelled from onStartCommand while it runs, so this is checked
				// after the build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist
					loadSounds(playlist);
					
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A failed expand never reaches this line, so the earlier playlist stays
						// current.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save comes after the EXPANDED broadcast, so receivers hear of the
					// expansion before the file is written.
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
				;
			}
		}
  	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the queue, so a cancel
		// takes effect while a long load or expand is still running on the worker thread; the
		// cancel intent is still queued by super and then ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Opens the file and compares its saved timestamp with the time taken just before opening.
     * Example: saved at 1000 ms and loaded at 5000 ms gives a difference of 4000, which is within
     * a one-day limit, so the playlist is read as FRESH; a timestamp later than the load start
     * gives a negative difference and STALE unless the limit is 0 or less. Returns null when the
     * file is stale, missing, failed or cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistFile();
    	if (loader == null) {
    		return playlist;
    	}
    	
    	try {
    		long loadMillisecs = System.currentTimeMillis();
    		loader.open(this, filename);
    	
			if (!loader.isCancelled() && !loader.isFailed()) {
				long savedMillisecs = loader.timestamp;
				// If the playlist was found and loaded, check if it is stale (i.e. old)
				long difference = loadMillisecs - savedMillisecs;
				if (maxAgeMillisecs <= 0 || (difference >= 0 && difference <= maxAgeMillisecs)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a fresh playlist that was actually read.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile that replaces loader; because status is
     * SAVING at that point, onDestroy leaves this write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
    	if (loader == null) {
    		return;
    	}
    	
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * Every change is committed synchronously to shared preferences so that readStatus in another
	 * component sees it at once; callers run on the worker thread, so the blocking commit stays
	 * off the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is always sent, but filename and playlist id only when non-null, so receivers
	 * must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN until the service has stored a status at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	private static final String SHARED_PREFS_NAME = "com.jaldanix.storynonet.Audioplayer_1592489594_501b8804ff.PlaylistManager";
	/**
	 * Shared prefix for actions and broadcasts; the extras use their own separate prefix.
	 */
	public static String getActionPrefix() {
		return "com.jaldanix.storynonet.Audioplayer_1592489594_501b8804ff.PlaylistManager.";
	}

	private static final String ACTION_LOAD
		= getActionPrefix() + "action.LOAD";
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489594_501b8804ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private static final String ACTION_EXPAND
		= getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE
		= getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL
		= getActionPrefix() + "action.CANCEL";

	/**
	 * These checks read the persisted status, so they answer without a running service instance,
	 * but they report only the latest step written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static final String BROADCAST_ERROR
		= getActionPrefix() + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED
		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME
		= "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID
		= "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
		= "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID
		= "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS
		= "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
	
	/**
	 * Static access lets other components read or set the playlist that expand and save act on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Passes the expanded playlist to AudioService before the expanded broadcast goes out.
	 */
	private void loadSounds(final Playlist playlist) {
		AudioService.onPlaylistExpanded(playlist);
	}
}
