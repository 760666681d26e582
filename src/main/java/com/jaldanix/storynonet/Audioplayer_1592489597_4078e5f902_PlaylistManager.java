/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and through a status name kept in private shared preferences,
 * which readStatus and the is... helpers read back from any component. The most recently loaded or
 * expanded playlist sits in a static field shared with callers, and EXPAND and SAVE both act on
 * it, so a LOAD or setLoadedPlaylist must come first. Cancel requests arrive in onStartCommand on
 * the main thread and set volatile flags that the worker checks after loading or expanding.
 * onDestroy likewise cancels in-flight loading and expanding work, leaving a save to run.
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

public class Audioplayer_1592489597_4078e5f902_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.jaldanix.storynonet.Audioplayer_1592489597_4078e5f902.PlaylistManager.";
	private static final String ACTION = PREFIX + "action.";
	static final String ACTION_LOAD = ACTION + "LOAD";
	static final String ACTION_SAVE = ACTION + "SAVE";
	static final String ACTION_CANCEL = ACTION + "CANCEL";
	static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String BROADCAST = PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	/**
	 * Removing ".action." from ACTION leaves PREFIX without its trailing dot, so the preferences
	 * file is named after the class path, e.g.
	 * "com.jaldanix.storynonet.Audioplayer_1592489597_4078e5f902.PlaylistManager".
	 */
	private static final String DEFAULT_PREFS_NAME = ACTION.replace(".action.", "");
	/**
	 * Extras use their own prefix, not PREFIX, so senders and receivers must both use these
	 * constants rather than building keys from getActionPrefix().
	 */
	static final String EXTRA = "com.jaldanix.storynonet.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which stops once its queue drains;
	 * EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
	 */
	private static Playlist loadedPlaylist;

	// True once a cancel request has been received.
	private volatile boolean cancelled;
	// The file we're loading or saving.
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Volatile, like playlistFile, because the worker thread assigns it while onStartCommand and
	 * onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts send its name so
	 * receivers can tell which case occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running and
	 * reflects the last setStatus call.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pls = readStatus(contextWrapper);
		return pls == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pls = readStatus(contextWrapper);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pls = readStatus(contextWrapper);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1592489597_4078e5f902_PlaylistManager() {
		super(Audioplayer_1592489597_4078e5f902_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone so the file is not cut short; a pending or running load is
	 * marked cancelled and the expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Signal to the loader that it should be cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			rc = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}

	/**
	 * The field is set before the preference so broadcastError, called right after, reports the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null filename or playlist id are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The explicit 0 matters because onHandleIntent otherwise defaults to a one-day maximum age
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent rc = new Intent(ACTION_LOAD, null, context, Audioplayer_1592489597_4078e5f902_PlaylistManager.class);
		rc.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rc;
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows, and readers polling readStatus see it.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Returns null unless the file opens without being cancelled or failing and is fresh. With
	 * maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which exceeds the
	 * limit, so status becomes STALE and nothing is read; a timestamp in the future gives a
	 * negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist rc = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Time is taken before open so the time spent opening is not counted toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, fileName);
				// A cancelled, not failed, file leaves status at LOADING and returns null;
				// onHandleIntent then reports the cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						rc = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist to the
						// static field and broadcasts it.
						AudioService.onPlaylistLoaded(rc);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rc;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
	 * early so only failures reach the final two lines.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, computed in int and
				// widened to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading whatever its result, so a load that
					// finished after a cancel is still reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// Everything should be fine.
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so a receiver
								// calling getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								loadIntent.putExtra(EXTRA_FILENAME, fileName);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadIntent);
							}
						} else {
							// Its status tells receivers whether the file was STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(loadIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the playlist being expanded cannot change if setLoadedPlaylist
				// is called meanwhile.
				Playlist loadedPlaylist = Audioplayer_1592489597_4078e5f902_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					String currentPlaylistId = loadedPlaylist.id;
					// Each id defaults to 0 when absent, so callers must supply all four
					// string-array ids for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes id and title, then copies the remaining
								// metadata, and builds tracks from the four arrays.
								playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (playlistExpander != null) {
									String[] audioFileItems = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = loadedPlaylist.description;
									playlistExpander.author = loadedPlaylist.author;
									playlistExpander.genre = loadedPlaylist.genre;
									playlistExpander.coverImage = loadedPlaylist.coverImage;
									expandedPlaylist = playlistExpander.expand(audioFileItems, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during expansion wins over any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandIntent = new Intent();
								expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1592489597_4078e5f902_PlaylistManager.loadedPlaylist = expandedPlaylist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(expandIntent);
							}
							// The save runs after the EXPANDED broadcast, and its SAVED or
							// ERROR_SAVING status then replaces EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// Cannot find loaded playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; when nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1592489597_4078e5f902_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work the worker
	 * thread is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which checks the same file and expander
			// again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
