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
public class Audioplayer_1592489598_4d7682e3f9_PlaylistManager extends IntentService {
	
	/**
	 * String containing the prefix of all actions that can be performed with
	 * this service.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name starts with this prefix, so receivers must register with
		// the exact same string.
		return "com.jaldanix.storynonet.Audioplayer_1592489598_4d7682e3f9.PlaylistManager.";
	}
	
	// Actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Parameters
	public static final String EXTRA_FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME", // The filename of the playlist
			EXTRA_PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID", // The ID of the playlist
			EXTRA_STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS", // The status of this service
			EXTRA_SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", // Whether or not to save the playlist after expanding it
			EXTRA_MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS", // The maximum age of a playlist when retrieved
			EXTRA_FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID", // The resource ID of the "files" array
			EXTRA_TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID", // The resource ID of the "titles" array
			EXTRA_DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", // The resource ID of the "descriptions" array
			EXTRA_TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";	// The resource ID of the "track types" array
	
	// Notifications
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Reference to the Playlist returned by the most recent successful
	 * operation - load or expand
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The object responsible for managing persistence of the playlist file, If
	 * null, then it is not currently in use.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * The object responsible for expanding the playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Broadcaster for communicating with broadcast receivers */
	private LocalBroadcastManager broadcastManager;
	/** Current status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Controls whether current/ongoing activity should be cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1592489598_4d7682e3f9_PlaylistManager() {
		// This name is given to the worker thread on which onHandleIntent runs.
		super("Audioplayer_1592489598_4d7682e3f9_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load a playlist with the
	 * given filename, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489598_4d7682e3f9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age lets loadPlaylist accept a file of any age. If this extra is absent,
		// onHandleIntent uses a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the Playlist from a file with the given filename
	 * 
	 * @param maxAgeMillisecs
	 *            The maximum age in milliseconds that a playlist can be before
	 *            its load it is aborted. If zero or less, then the playlist can
	 *            be any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Initialise the store
		this.playlistStore = new Playlist.PlaylistFile();
		// Now load the playlist
		if (this.playlistStore != null) {
			try {
				// The time is taken before the file is opened, so the age counts from the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if ((!playlistStore.isCancelled()) && (!playlistStore.isFailed())) {
					long age = (now - playlistStore.timestamp);
					// If a limit is set, a timestamp later than now gives a negative age and is
					// rejected as STALE. Example: with a limit of 86400000 ms, a file written
					// 7200000 ms ago loads.
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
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
	
	/** Load the status from shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in writeStatus. The static queries use it to
		// read the status without a service instance.
		SharedPreferences prefs = context.getSharedPreferences("com.jaldanix.storynonet.Audioplayer_1592489598_4d7682e3f9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if ((prefs.contains("STATUS"))) {
				// Only a name stored by writeStatus is expected here, because valueOf throws for
				// any string that is not a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** Set the (new) currently loaded playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Get the reference to the currently loaded playlist */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist;
	}
	
	/** Return whether the service is still expanding a playlist */
	static boolean isExpanding(ContextWrapper context) {
		// This reflects the last status written by setStatus, not the live field.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Return whether the service is still loading or expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return whether the service is still saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Intent Service methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone, so a file being written when the service is destroyed is
		// not cancelled.
		if ((status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isRunning()) || (this.playlistStore.isPending()))) {
			this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before any work starts, so isLoadingOrExpanding reports true
				// while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				Intent broadcastIntent;
				// A null or empty filename fails at once without touching the store.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as cancelled.
					if ((this.cancelled) || ((this.playlistStore != null && this.playlistStore.isCancelled())) || ((this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Return the unexpanded playlist
						Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist held from the last load or expand, so one of
				// those must have succeeded first.
				Playlist sourcePlaylist = Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					// All four resource IDs default to 0, which is never a valid resource ID.
					// Resources.getStringArray throws for it, so callers must supply every one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean shouldSaveToFileAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began skips the work entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Initialise the playlist expander
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							// Now expand the playlist
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), descriptions = resources
										.getStringArray(descriptionsResId), trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.author = sourcePlaylist.author;
								this.playlistExpander.genre = sourcePlaylist.genre;
								this.playlistExpander.coverImage = sourcePlaylist.coverImage;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Is the expander now cancelled?
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set before the save, which then moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
						if (shouldSaveToFileAfterExpanding) {
							// The save runs after the expanded broadcast, so listeners are told
							// about the expansion even if the save then fails.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(Audioplayer_1592489598_4d7682e3f9_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Saves the Playlist. Send a broadcast message with "Playlist saved"
	 * containing the filename of the saved playlist.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The filename of the (new) playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		// A missing playlist or filename reports ERROR_SAVING, and the error broadcast may then
		// carry no filename.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			failed = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			try {
				// Now save the playlist to internal storage
				this.playlistStore = new Playlist.PlaylistFile(playlist);
				if (playlistStore == null) {
					return;
				}
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the current status of this service.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status when it builds the intent.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/** Write the status to shared preferences. */
	private void writeStatus(String what, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.jaldanix.storynonet.Audioplayer_1592489598_4d7682e3f9.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(what, value.name()); // store the name of the status
				// commit writes synchronously, so a readStatus call on another thread sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Send a broadcast that an error occurred. This currently includes while
	 * expanding, loading an saving.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart errors from load, expand, save and cancel.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. This is what lets a cancel reach a job that is already running instead
				// of waiting in the queue behind it. Both the flag and the fields it reads are
				// volatile for this reason.
				cancelled = true;
				// Stop and release any on-going operations
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and it does nothing when onHandleIntent handles
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
