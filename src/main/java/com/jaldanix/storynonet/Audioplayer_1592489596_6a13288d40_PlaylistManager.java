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
 * Manages the loading, expanding and saving of
 * {@link Playlist} objects.<br>
 * <b>Non-concurrent playlists:</b> all tasks performed by this IntentService
 * are <em>NOT concurrent</em>, but queued. Therefore only one task (load,
 * expand, save) can be operated on the internal
 * {@link #currentPlaylist} at a time. This is important because each of these
 * tasks read and/or write this internal object.
 * 
 */

public class Audioplayer_1592489596_6a13288d40_PlaylistManager extends IntentService 
{
	/**
	 * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent, so it can reach a task
	 * that is already running. The other actions are queued and run one at a time.
	 */
	static final String ACTION_LOAD = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.action.CANCEL";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is 24 hours (24 × 3600 × 1000 ms). It applies only to load intents that carry no
	 * max-age extra.
	 */
	static final long INTENT_EXTRA_DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	static final boolean INTENT_EXTRA_DEFAULT_SAVE_AFTER_EXPANDING = false;

	private static final String PREF_PLAYLIST_MANAGER_PREFS_NAME = "com.jaldanix.storynonet.Audioplayer_1592489596_6a13288d40.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	public Audioplayer_1592489596_6a13288d40_PlaylistManager() 
	{
		super(Audioplayer_1592489596_6a13288d40_PlaylistManager.class.getSimpleName());
	}
	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Nothing in this class ever sets this back to false. After one cancel, every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	

	/**
	 * Constructs an intent to load a playlist file. Ensures that
	 * {@link #EXTRA_MAX_AGE_MILLISECS}
	 * is included in the intent.
	 * 
	 * @param ctx the context in which to perform the load
	 * @param filename the filename from which to load the playlist
	 * @return the intent, so that it can be used to call startService()
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1592489596_6a13288d40_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 means no age limit, so intents built here accept a file of any age. The
		// 24-hour default never applies to them.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist serialized object, previously saved, and deserializes it.
	 * 
	 * @param filename
	 *            the filename from which to load the playlist
	 * @param maxAgeMillis
	 *            the maximum age in the file, that is acceptable, or
	 *            <code>0</code> for no age limit
	 * @return the loaded playlist, or <code>null</code>
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist loadedPlaylist = null;
		// This is kept in a field so that a cancel or onDestroy can mark it cancelled while open()
		// is still running.
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				// The time is taken before open(), so the time spent reading the file does not add
				// to the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStorage.open(Audioplayer_1592489596_6a13288d40_PlaylistManager.this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					long age = currentTimeMillis - playlistStorage.timestamp;
					// A file is stale only when a limit is set. For example, with a limit of
					// 86400000 and a timestamp 90000000 ms old, the file is STALE and null is
					// returned. A timestamp in the future (negative age) is also stale.
					if (!(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))) {
						// The age is within maxAgeMillis
						loadedPlaylist = playlistStorage.readPlaylist(Audioplayer_1592489596_6a13288d40_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Update the playback queue with the loaded playlist
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// This returns null without an error status, so the caller broadcasts
						// NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// If cancelled or failed, don't leave any traces
					loadedPlaylist = null;
					// A cancel without a failure sets no status here. onHandleIntent detects the
					// cancel afterwards.
					if (playlistStorage.isFailed()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to keep
				// NOT_FOUND distinct from ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * @param ctx the context whose preferences hold the status
	 * @return the last stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			String statusStr = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			// This only reads names written by putStatus. Any other stored string would make
			// valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * @return the prefix of the actions and broadcasts: the preferences name, followed by a dot
	 */
	public static  String getActionPrefix() {
		// The ACTION_ and BROADCAST_ constants begin with this prefix. The EXTRA_ constants do
		// not.
		return PREF_PLAYLIST_MANAGER_PREFS_NAME + ".";
	}
	/**
	 * This is static so the playlist outlives the service instance, which stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @param p the Playlist to be saved as the "current", application-wide, playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param p the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(p);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);

					// Returning here skips the error status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and stores it in the preferences.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference, and broadcastError reads this field.
		this.status = status;
		putStatus(PREF_PLAYLIST_MANAGER_STATUS, status);
	}

	/**
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus from other components sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename the file involved, can be <code>null</code>
	 * @param playlistId the playlist involved, can be <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist, can be <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param ctx
	 * @return <code>true</code> if the PlaylistManager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 * @return <code>true</code> if the PlaylistManager is currently loading or
	 *         expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 * @return <code>true</code> if the PlaylistManager is currently saving or
	 *         expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this. LocalBroadcastManager delivers only within this app's
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. A load in progress is.
		if ((status != PlaylistStatus.SAVING) && playlistStorage != null
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand a null intent to onHandleIntent when the service is restarted.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, INTENT_EXTRA_DEFAULT_MAX_AGE_MILLISECS);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If cancelled, don't leave any traces
				if (cancelled
						|| (playlistStorage != null && playlistStorage.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only when a load succeeds.
						currentPlaylist = p;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Receivers learn the reason from this status, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a successful load or
				// setCurrentPlaylist must come first.
				Playlist last = Audioplayer_1592489596_6a13288d40_PlaylistManager.currentPlaylist;
				Playlist expanded = null;
				if (last != null) {
					String lastPlaylistId = last.id;
					// The four array ids default to 0, which is never a resource id, so an expand
					// intent must carry all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedfilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savedfilename)) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									INTENT_EXTRA_DEFAULT_SAVE_AFTER_EXPANDING);

					// Cancelled before the expansion started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, last.id);
						return;
					} else if (last != null) {
						Resources res = getResources();
						if (res != null) {
							// This is kept in a field so that a cancel or onDestroy can stop
							// expand() while it runs.
							playlistExpander = new Playlist.PlaylistExpander(last.id, last.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The id and title go through the constructor. These four fields
								// are copied from the playlist being expanded.
								playlistExpander.description = last.description;
								playlistExpander.author = last.author;
								playlistExpander.genre = last.genre;
								playlistExpander.coverImage = last.coverImage;

								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion discards the result, and currentPlaylist is left
					// unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing currentPlaylist here means a later ACTION_SAVE saves the
							// expanded playlist.
							currentPlaylist = expanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(localIntent);
						}
						// Saving now, if required
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING. Receivers get the EXPANDED broadcast first.
							savePlaylist(expanded, savedfilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lastPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds when the intent is handled. A null
				// playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is queued as well, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
