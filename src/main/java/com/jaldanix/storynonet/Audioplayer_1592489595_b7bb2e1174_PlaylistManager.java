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
 * An {@link IntentService} subclass for loading a playlist in the background,
 * and maintaining the shared playlist.
 */
public class Audioplayer_1592489595_b7bb2e1174_PlaylistManager extends IntentService {

	/**
	 * Action name prefix, also used as the preferences name.
	 */
	private static String _PREFIX = "com.jaldanix.storynonet.Audioplayer_1592489595_b7bb2e1174.PlaylistManager";

	/**
	 * Extra parameter name prefix.
	 */
	private static final String EXTRA_PREFIX = "com.jaldanix.storynonet.PlaylistManager";

	/**
	 * Action name for loading a playlist in the background service.
	 */
	private static final String ACTION_LOAD = _PREFIX + ".action.LOAD";
	
	/**
	 * Action name for expanding a shared playlist in the background service.
	 */
	private static final String ACTION_EXPAND = _PREFIX + ".action.EXPAND";
	
	/**
	 * Action name for saving a playlist in the background service.
	 */
	private static final String ACTION_SAVE = _PREFIX + ".action.SAVE";

	/**
	 * Action name for stopping the service.
	 */
	private static final String ACTION_CANCEL = _PREFIX + ".action.CANCEL";

	/**
	 * A broadcast intent action name broadcasted after loading playlist
	 * completes.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = _PREFIX + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast intent action name broadcasted after loading playlist
	 * fails.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast intent action name broadcasted after expanding playlist
	 * completes.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast intent action name broadcasted after saving playlist
	 * completes.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = _PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * A broadcast intent action name broadcasted after error during loading,
	 * saving or expanding the playlist.
	 */
	public static final String BROADCAST_ERROR = _PREFIX + ".broadcast.ERROR";

	/**
	 * Intent playlist max age milliseconds extra parameter.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent resource id of remote files string array extra parameter.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	/**
	 * Intent resource id of titles string array extra parameter.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	/**
	 * Intent resource id of descriptions string array extra parameter.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent resource id of track types string array extra parameter.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent save after expanding flag extra parameter.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Action broadcast intent status extra parameter.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	/**
	 * Intent and broadcast intent filename extra parameter.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/**
	 * Action broadcast intent playlist id extra parameter.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Current shared playlist.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Current playlist file for loading or saving a playlist.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Current playlist expander for expanding playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Cancelled flag for loading or expanding playlist.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Current process status of loading, saving or expanding playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audioplayer_1592489595_b7bb2e1174_PlaylistManager() {
		super("Audioplayer_1592489595_b7bb2e1174_PlaylistManager");
	}
	
	/**
	 * Build the load playlist intent to pass to the service.
	 * @param context	the application context.
	 * @param filename	the filename of the shared playlist.
	 * @return the load playlist intent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489595_b7bb2e1174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any age is accepted. Without this extra, onHandleIntent falls back
		// to one day, so an older file would be reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Load the playlist from local storage.
	 * @param filename		the filename to load.
	 * @param maxAgeMS		the maximum age of the file in milliseconds; 0 or less accepts any age.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				// If the file was cancelled but did not fail, the status stays LOADING here. The
				// caller's cancel check then records CANCELLED_LOADING.
				if (playlistFile.isCancelled() == false && playlistFile.isFailed() == false) {
					final long playlistAge = currentTime - playlistFile.timestamp;
					// A negative age means the file's timestamp is ahead of the current clock, and
					// it counts as stale too. For example, with maxAgeMS 86400000 (24*60*60*1000)
					// a file 90000000 ms old is STALE and null is returned.
					if (maxAgeMS > 0L && (playlistAge < 0L || playlistAge > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						
						// Set the status.
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before the caller checks for cancellation
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.isFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException nfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Get the status of an action on a playlist.
	 * @param context	the context of the application.
	 * @return the current playlist status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS") == true) {
			// The status is kept in preferences so any component can query it with only a context.
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the prefix to the intent action names.
	 * @return the prefix, ending with a dot.
	 */
	public static String getPrefix() {
		// Receivers can match broadcast action names against this prefix, which includes the
		// trailing dot.
		return _PREFIX + ".";
	}
	
	/**
	 * Set the current shared playlist.
	 * @param playlist	the new playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
	/**
	 * Save the playlist to local storage.
	 * @param playlist		the playlist to save.
	 * @param filename		the filename to save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty filename is treated like null. Both end in ERROR_SAVING and an error broadcast
		// without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Repeated here because the expand-then-save path reaches this method without passing
		// through the SAVE action.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, filename);
		
			// Set the status.
			setStatus(PlaylistStatus.SAVED);
			
			// Notify that the playlist was saved.
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status of the current processing.
	 * @param newStatus	the new status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}
	
	/**
	 * Build the broadcast success of save playlist intent to pass to the
	 * {@link #broadcastManager}.
	 * @param filename	the filename of the playlist file.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();

		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Puts the filename in the Intent
		localIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent within this application
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Write a playlist status preference.
	 * @param prefKey	the key.
	 * @param status	the status value.
	 */
	private void writeStatusPref(final String prefKey, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefKey, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns. This runs only on the worker thread.
				edit.commit();				
			}
		}
	}
	
	/**
	 * Build the broadcast error intent to pass to the {@link #broadcastManager}.
	 * @param filename	the name of the file.
	 * @param playlistID the playlist id.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent localIntent = new Intent();

		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Puts the status in the Intent
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// Broadcasts the Intent within this application
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Get the current shared playlist.
	 * @return	the current shared playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Determine whether the service is expanding a playlist.
	 * @param context	the application context.
	 * @return true if the service is expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Like the other checks below, this reads the persisted status rather than the instance
		// field, so it works without a reference to the running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine whether the service is loading or expanding a playlist.
	 * @param context	the application context.
	 * @return true if the service is loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine whether the service is saving or expanding a playlist.
	 * @param context	the application context.
	 * @return true if the service is saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel the loading or expanding playlist.
		if ((status != PlaylistStatus.SAVING)
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// A running save is left alone, so its file write is not cut short. Only loading is
			// marked cancelled.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle load, expand, and save playlist actions, and 
	 * Send broadcast messages with extras back to the main activity for
	 * either success or error.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set the status.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters for the service; the default max age is one day.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				final Playlist playlist = loadPlaylist(filename, maxAgeMS);
				
				// Cancelled?
				if (cancelled == true
						|| (playlistFile != null && playlistFile.isCancelled() == true)
						|| (playlistExpander != null && playlistExpander.isCancelled() == true)) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					
					// The notification for a successful load.
					if (playlist != null) {
						final Intent localIntent = new Intent();

						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						sharedPlaylist = playlist;

						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcasts the Intent within this application
						broadcastManager.sendBroadcast(localIntent);
					}
					return;
				} else {
					// The notification for a failed load.
					final Intent localIntent = new Intent();

					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Puts the status in the Intent
					localIntent.putExtra(EXTRA_STATUS, this.status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcasts the Intent within this application
					broadcastManager.sendBroadcast(localIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Set the status.
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistID = null;
				Playlist playlist = null;
				
				// Get the current playlist.
				final Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// Get the audio resources
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Cancelled?
					if (cancelled == true) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Expand the playlist.
						// Load the resources.
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistExpander != null) {
								final String[] remoteFiles = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								playlistExpander.genre = currentPlaylist.genre;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.coverImage = currentPlaylist.coverImage;

								playlist = playlistExpander.expand(
										remoteFiles, titles, descriptions, trackTypes)
									.build();								
							}
						}
					}
					
					// Cancelled?
					if ((playlistExpander != null) && ((playlistExpander.isCancelled() == true))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					if (playlist != null) {
						// Set the status.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the shared playlist is replaced and before
						// receivers are notified.
						AudioService.onPlaylistExpanded(playlist);

						// The notification for a successful expansion.
						if (playlist != null) {
							final Intent localIntent = new Intent();
	
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							sharedPlaylist = playlist;
	
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							// Broadcasts the Intent within this application
							broadcastManager.sendBroadcast(localIntent);
						}

						// Now save the expanded playlist.
						if (saveAfterExpanding == true) {
							// Runs after the expanded broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				} else {
					// Nothing to expand without a shared playlist, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set the status.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist as it is when this intent is handled, not when it was
				// queued.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel takes effect at once instead of waiting in the queue. The volatile fields make
		// the flags it sets visible to the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Cancel the playlist file.
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			// Cancel the expanding playlist.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation for anything still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, so it also reaches onHandleIntent
		// later, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
