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
 * Loads, saves, and expands playlists in a background thread.
 * Provides feedback to listeners via broadcast intents.
 * Can manage only a single playlist at a time.
 */
public class Audioplayer_1592489595_4dfe9b043b_PlaylistManager extends IntentService {

	/** A prefix used for the actions and broadcasts of this class */
    public static String prefix() {
    	return "com.jaldanix.storynonet.Audioplayer_1592489595_4dfe9b043b.PlaylistManager.";
    }

    /** 
     * Possible action values which may be passed this IntentService.
     * See {@link android.content.Intent#setAction(String) Intent.setAction()}.
     */
    public static class Action {
        /** Load the playlist in the file with the given filename. */
    	public static final String LOAD = prefix() + "action.LOAD";
    	/** Expand the current playlist with the tracks listed in string array resources. */
    	public static final String EXPAND = prefix() + "action.EXPAND";
    	/** Save the current playlist to the file with the given filename. */
    	public static final String SAVE = prefix() + "action.SAVE";
    	/** Cancel the current action */
    	public static final String CANCEL = prefix() + "action.CANCEL";
    }
    
	/** 
	 * Possible action values which may be broadcast by this IntentService.
	 * See {@link android.content.Intent#setAction(String) Intent.setAction()}.
	 */
	public static class Broadcast {
		/** Broadcast sent when the current playlist is loaded from a file. */
    	public static final String LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    	/** Broadcast sent when the playlist cannot be loaded from file. */
    	public static final String NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    	/** Broadcast sent when the current playlist is successfully saved to a file. */
    	public static final String SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
    	/** Broadcast sent when the current playlist is successfully expanded. */
    	public static final String EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    	/** Broadcast sent whenever there is an error in this IntentService. */
    	public static final String ERROR = prefix() + "broadcast.ERROR";
    }

	/** 
	 * Possible extra values which may be set in intents sent to this IntentService or broadcast
	 * by this IntentService.
	 * See {@link android.content.Intent#putExtra(String, int) Intent.putExtra()}
	 * and {@link android.content.Intent#putExtra(String, String) Intent.putExtra()}.
	 */
	public static class Extra {
    	/** Extra for the name of the file with the playlist. */
    	public static final String FILENAME = "com.jaldanix.storynonet.PlaylistManager.extra.FILENAME";
    	/**
    	 * Extra for the maximum age in milliseconds of the playlist.
    	 * If the file containing the playlist is older,
    	 * the playlist will be marked as stale.
    	 * Set to 0 to never mark the playlist as stale.
    	 */
    	public static final String MAX_AGE_MILLISECS = "com.jaldanix.storynonet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    	/**
    	 * Arrays stored in resource files have only an integer ID,
    	 * so the number ID of the resource which corresponds to the array must be stored
    	 * in an extra which will be sent in the intent action.
    	 */
    	/** Extra for the number ID of the string array of file paths in the current playlist. */
    	public static final String FILES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.FILES_RES_ID";
    	/** Extra for the number ID of the string array of titles for tracks in the current playlist. */
    	public static final String TITLES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TITLES_RES_ID";
    	/** Extra for the number ID of the string array of descriptions for tracks in the current playlist. */
    	public static final String DESCRIPTIONS_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    	/** Extra for the number ID of the string array of track types in the current playlist. */
    	public static final String TRACK_TYPES_RES_ID = "com.jaldanix.storynonet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    	/** Extra for the ID of the playlist. */
    	public static final String PLAYLIST_ID = "com.jaldanix.storynonet.PlaylistManager.extra.PLAYLIST_ID";
    	/** Extra for a status code. */
    	public static final String STATUS = "com.jaldanix.storynonet.PlaylistManager.extra.STATUS";
    	/**
    	 * Extra for a flag indicating whether to save the expanded playlist to a file
    	 * after expanding is completed.
    	 */
    	public static final String SAVE_AFTER_EXPANDING = "com.jaldanix.storynonet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Create a new PlaylistManager.
	 */
	public Audioplayer_1592489595_4dfe9b043b_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1592489595_4dfe9b043b_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an Intent to specify the action for loading the playlist.
	 * 
	 * @param context The context in which the intent will be created.
	 * @param filename The name of the file containing the playlist to load.
	 * 
	 * @return A newly created Intent.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Action.LOAD, null, context, Audioplayer_1592489595_4dfe9b043b_PlaylistManager.class);
    	intent.putExtra(Extra.FILENAME, filename);
    	// 0 turns off the staleness check and overrides the 24 hour default in onHandleIntent.
    	intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }

    /**
	 * Load a new current playlist.
	 *
	 * @param filename The name of the file containing the new playlist.
	 * @param maxAgeMillisecs The maximum age in milliseconds that is still acceptable for the playlist.
	 * Set to 0 to accept any age.
	 * 
	 * @return The loaded Playlist or null if there was an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so time spent in open() does not add to the
				// age.
				long nowMillisecs = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				// A cancelled open returns null without changing the status. onHandleIntent then
				// sees the cancellation and sets CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
                    return playlist;
                }

				// Determine if the playlist is fresh or stale
				long ageMillisecs = nowMillisecs - playlistFile.timestamp;
				// A file is stale if its timestamp is in the future or older than the limit. For
				// example, with a limit of 86400000 and an age of 90000000, no playlist is read
				// and the status becomes STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// The playlist is stale
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist is fresh
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent replaces currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Get the current status.
	 * 
	 * @param contextWrapper A ContextWrapper for getting shared preferences.
	 * 
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This name and the "STATUS" key must match the ones storeStatus and setStatus use.
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jaldanix.storynonet.Audioplayer_1592489595_4dfe9b043b.PlaylistManager",
    				Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
    		// The stored value is always a constant name written by storeStatus, so valueOf can
    		// map it back.
    		status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
    /**
     * Save the current playlist to a file.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The name of the file where the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path below.
					return;	// The playlist was saved without an error
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Set the current playlist status and store it in the shared preferences.
     * 
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	storeStatus("STATUS", status);
    }

    /**
     * Broadcast a message confirming that the current playlist was saved successfully.
     * 
     * @param filename The name of the file where the playlist was saved.
     */
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(Broadcast.SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(Extra.FILENAME, filename);

    	broadcaster.sendBroadcast(intent);
     }

    private void storeStatus(String label, PlaylistStatus statusToStore) {
    	SharedPreferences sharedPreferences = getSharedPreferences("com.jaldanix.storynonet.Audioplayer_1592489595_4dfe9b043b.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(label, statusToStore.name());
    			// commit() writes before returning, so a later getStatus from any component sees
    			// the new value. This runs on the worker thread.
    			editor.commit();
    		}
    	}

    }

    /**
     * Broadcast an error message from this class to activities using it.
     * 
     * @param filename The name of the file where the playlist was loaded or saved.
     * @param playlistID The ID of a previously loaded playlist, which may have been expanded.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(Broadcast.ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// Listeners tell error causes apart by this status name, since every error uses the same
    	// ERROR action.
    	intent.putExtra(Extra.STATUS, status.name());
    	if (filename != null) {
        	intent.putExtra(Extra.FILENAME, filename);
    	}
    	if (playlistID != null) {
        	intent.putExtra(Extra.PLAYLIST_ID, playlistID);
    	}

    	broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Status checks read shared preferences, not this instance, so they work without a running
    	// service. They return the last status stored, even from an earlier run.
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// onCreate runs before any intent reaches onStartCommand or onHandleIntent, so broadcaster
    	// is set before any broadcast.
    	broadcaster = LocalBroadcastManager.getInstance(this);	// broadcast local messages to our listeners
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Any other pending or running file operation is
    	// marked cancelled. The expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
        	// The playlist should not be saved
        	if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        	}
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
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// Without the extra, the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// always passes 0, meaning any age.
				long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Leave now if the operation was canceled
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (newPlaylist != null) {
						// The playlist was loaded OK
						if (newPlaylist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(Broadcast.LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, and before the
                            // broadcast, so listeners calling getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(Extra.FILENAME, filename);
					    	broadcastIntent.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);

					    	broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The playlist could not be loaded

				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(Broadcast.NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				    	// The stored status tells listeners the reason: STALE, NOT_FOUND or
				    	// ERROR_LOADING.
				    	broadcastIntent.putExtra(Extra.STATUS, status.name());
				        broadcastIntent.putExtra(Extra.FILENAME, filename);

				        broadcaster.sendBroadcast(broadcastIntent);
				    }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					int filesResID = intent.getIntExtra(Extra.FILES_RES_ID, Resources.ID_NULL);
					int titlesResID = intent.getIntExtra(Extra.TITLES_RES_ID, Resources.ID_NULL);
					int descripsResID = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, Resources.ID_NULL);
					int trackTypesResID = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, Resources.ID_NULL);
					String filename = intent.getStringExtra(Extra.FILENAME);
					// Only an empty filename blocks saving. A null filename can still set
					// shouldSave, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename))
										&& intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
					
					// Leave now if the operation was canceled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesToAdd = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descripsResID);
						    	String[] trackTypes = res.getStringArray(trackTypesResID);

						    	// Inherit properties from the existing playlist
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.coverImage = playlist.coverImage;
								
								newPlaylist = expander.expand(filesToAdd, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Leave now if the operation was canceled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This uses the ID of the playlist before expansion, since no new playlist
						// is kept.
						broadcastError(null, playlistID);
						return;
					}
					
					if (newPlaylist != null) {
						// The playlist was expanded OK
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and before the
						// EXPANDED broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(Broadcast.EXPANDED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;

					    	broadcastIntent.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);

					    	broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (shouldSave) {
							// Saving follows the EXPANDED broadcast, so the status goes from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// The playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist to expand, so no ID is sent.
					broadcastError(null, null);
				}
			} else if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	            Playlist playlist = currentPlaylist;
			    String filename = intent.getStringExtra(Extra.FILENAME);

                savePlaylist(playlist, filename);
			} else if (Action.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
    }

	/**
	 * Respond to a start command that expects the service to be running.
     * Check whether the cancel action is specified.
     *  
	 * @param intent the received Intent
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * 
	 * @return How the system should handle the service if it were shutdown when this method returns.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread, so a CANCEL
		// takes effect during the current job. Handled in onHandleIntent, it would only run after
		// that job finished.
		if (intent != null && Action.CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	
        	// The playlist should not be saved
        	if (playlistFile != null) {
        		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        	}
        	
        	if (expander != null) {
        		expander.cancel();
        	}

			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}

		// The super call still queues the intent. The CANCEL then reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
    

}
