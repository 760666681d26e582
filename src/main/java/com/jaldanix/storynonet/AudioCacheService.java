/*
 * Keeps a cache map of audio items for one active cache file and coordinates downloading, saving
 * and loading by starting helper services and listening for their local broadcasts. Requests come
 * in two ways: as intent actions through onStartCommand, or as CacheOwner calls on the instance
 * returned by onBind. A download starts FileDownloader, puts the service in the foreground and
 * adds one to activeDownloads. The receivers consume each result, subtract one, and when the count
 * reaches zero they save if anything changed and leave the foreground. Saves and loads are tracked
 * by file name so a repeated request for the same name is dropped. Maps for several file names are
 * shared through a static registry keyed by file name.
 */
package com.jaldanix.storynonet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android service that also implements CacheOwner. onBind hands out a LocalBinder around this
 * instance so bound clients can call the CacheOwner methods directly, while onStartCommand accepts
 * the same operations as intent actions.
 */
public class AudioCacheService extends Service implements CacheOwner {
    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so all traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock stamp of the last status change or load. hasUnsavedChanges compares it with
     * lastSaveTime: a change at 1000 ms with the last save at 900 ms counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED, not when a save starts. So a change stamped while
     * a save is running, but before its SAVED reply, is treated as saved.
     */
    private long lastSaveTime;
    /**
     * One is added per download started through startForegroundNotification. One is taken away per
     * terminal result that belongs to the active file or to a pending key. The value is clamped at
     * 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads started or seen starting for the active file. Created lazily in
     * addPendingDownload and reset to null once the last key is removed, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so every service instance shares it. It is created lazily in registerCacheMap.
     * ConcurrentHashMap accepts no null keys or values, which is why a null map is turned into a
     * removal.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * An empty string means no active file yet; setActiveFile then adopts the first name with
     * merging.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, or "" when idle. Saver replies for any other name are ignored,
     * and startSaving drops a second request for the same name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when idle. loadCache uses it to drop duplicates, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only count when their name matches it.
     */
    private String loadingFileName;
    /**
     * A name held here is loaded as soon as the saver reports a terminal result for the current
     * save.
     */
    private String queuedLoadFileName = "";
    /**
     * Optional extra observer. mapStatusListener calls it after the status broadcast when it is
     * non-null.
     */
    private CacheOwner.StatusListener listener;

    /**
     * Attached to every map that becomes current, either through the constructor or through
     * deleteListener. It turns the map's deletion outcome into a DELETED broadcast or an ERROR
     * broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Built at construction with the default size. onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and then attaches mapStatusListener.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(),mapListener);

    /**
     * Every status change from the current map passes through here. Stamping lastChangeTime is
     * what later makes saveIfChanged and ONLY_IF_CHANGED saves actually write.
     */
    private CacheOwner.StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key,status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when its cache
     * file name equals currentFileName, or when its URI already exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.jaldanix.storynonet.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are handed over to AudioCacheUpdater
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            // Marks the item as DOWNLOADING and records the URI as pending. The pending record
            // lets the terminal branches decrement activeDownloads even when isCurrent is false,
            // for example after the active file was switched to one that also holds this URI.
            if ("com.jaldanix.storynonet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jaldanix.storynonet.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Sets the item flag and the DOWNLOADED status. Then it fires the optional autoplay
            // intent, updates the pending set and the counter, and broadcasts DOWNLOADED to
            // listeners.
            if ("com.jaldanix.storynonet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean canDecrement = false;
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jaldanix.storynonet.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setItemFlag(fromUri,true);
                        AudioCacheService.this.currentMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // The autoplay PendingIntent arrives in the downloader's broadcast. A
                        // cancelled PendingIntent is silently skipped.
                        if (intent.getBooleanExtra("com.jaldanix.storynonet.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.jaldanix.storynonet.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {//ignore
                                }
                            }
                        }

                        // canDecrement must be computed before the key is removed from
                        // pendingDownloads just below; if the removal came first, isPending would
                        // always be false here.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) canDecrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted are subtracted. A result for an
                        // unrelated key in the current map updates status but leaves the count
                        // alone.
                        if (canDecrement) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already updated the current map, so a
                    // non-current result whose URI also exists in the current map both updates
                    // that map and is passed to AudioCacheUpdater.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.jaldanix.storynonet.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the result for the other
                        // cache file is dropped.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.jaldanix.storynonet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, such as the autoplay flag and intent,
                            // before the explicit keys below override the file name, key and path.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.jaldanix.storynonet.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.jaldanix.storynonet.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.jaldanix.storynonet.extra.PATH", toPath);
                            // ContextCompat picks startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Shows progress in the foreground notification. A missing total gives 0, and
            // setProgress(0, 0, false) then shows no bar. The byte counts are cast to int, so
            // values above Integer.MAX_VALUE wrap.
            if ("com.jaldanix.storynonet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        long loaded = intent.getLongExtra("com.jaldanix.storynonet.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.jaldanix.storynonet.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.jaldanix.storynonet.extra.TO_PATH");
                        // Only the last path segment is shown, for example "/data/cache/story.mp3"
                        // becomes "story.mp3".
                        String fileName = AudioCacheService.this.extractFileName(toPath);
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) loaded, false).build();
                        // Uses the same id as startForeground, so it replaces the foreground
                        // notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED. Pending removal and the counter step happen only for the
            // active file or a pending key; no extra broadcast is sent here.
            if ("com.jaldanix.storynonet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean canDecrement = false;
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        AudioCacheService.this.currentMap.setItemStatus(fromUri,CacheItem.ItemStatus.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) canDecrement = true;
                    }
                    if (canDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and broadcasts ERROR. A non-empty message uses the
            // single-argument overload; otherwise FILE is left empty. Pending removal and the
            // counter step follow the same rule as for a cancellation.
            if ("com.jaldanix.storynonet.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean canDecrement = false;
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        AudioCacheService.this.currentMap.setItemStatus(fromUri,CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.jaldanix.storynonet.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) canDecrement = true;
                    }
                    if (canDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, but only for the name in savingFileName. Every terminal reply clears
     * savingFileName and runs a queued load. Only SAVED stamps lastSaveTime, so after a cancelled
     * or failed save hasUnsavedChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldanix.storynonet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // loadCache also clears queuedLoadFileName when the names match. The reset on
                    // the next line covers the case where loadCache returned early because the
                    // same name was already loading.
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            }
            if ("com.jaldanix.storynonet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            }
            if ("com.jaldanix.storynonet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A LOADED reply with MERGE_AND_DELETE is merged into the active file.
     * A plain LOADED reply is applied only when its name equals currentFileName, so a load
     * finishing after the active file changed is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldanix.storynonet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.jaldanix.storynonet.extra.MERGE_AND_DELETE",false)) {
                        //Merge file and delete
                        if (AudioCacheService.this.mergeLoadedCache(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {//If filename is correct
                        // Swaps in the map registered under this name, merging it with the
                        // in-memory map. If no map is registered, setCurrentFile calls loadCache
                        // again, but loadingFileName still equals this name until the line below,
                        // so that reload is dropped as a duplicate.
                        AudioCacheService.this.setCurrentFile(fileName,true);
                        if (fileName.equals(AudioCacheService.this.queuedLoadFileName)) {
                            AudioCacheService.this.queuedLoadFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);//Notify listeners
                        AudioCacheService.this.loadingFileName = ""; //And set loading to false
                    }
                }
            }
            // Only a cancellation for the load in progress is reported.
            if ("com.jaldanix.storynonet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            // For a merge request, records the name as not found so later mergeAndDeleteCache
            // calls skip it. For a normal load, a missing file is reported as a plain ERROR if it
            // is the load in progress.
            if ("com.jaldanix.storynonet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (intent.getBooleanExtra("com.jaldanix.storynonet.extra.MERGE_AND_DELETE",false)) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            if ("com.jaldanix.storynonet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                if (intent.getBooleanExtra("com.jaldanix.storynonet.extra.MERGE_AND_DELETE",false)) {
                    //Ignore errors if merge and delete
                } else {
                    // Only failures of the load in progress are reported, and they clear
                    // loadingFileName so the same name can be requested again.
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under a non-current cache
     * file. SAVED always re-broadcasts DOWNLOADED for the key. CANCELLED and ERROR only do
     * bookkeeping, and only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jaldanix.storynonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jaldanix.storynonet.extra.PATH");
                    if (intent.getBooleanExtra("com.jaldanix.storynonet.extra.AUTOPLAY",false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.jaldanix.storynonet.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A key whose DOWNLOADED result already went through FileDownloaderReceiver
                    // was removed from pending there. Its later updater reply then only
                    // broadcasts, so the counter is not decremented twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jaldanix.storynonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jaldanix.storynonet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one download. Calling startForeground again with the same id just swaps the
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Built once and reused, so text or progress set on an earlier build carries over unless
     * overwritten; download resets the text to "". It uses the "audio_cache" channel that onCreate
     * creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Publishes or withdraws the map for a file name. A null map removes the entry. A null or
     * empty name is ignored, since ConcurrentHashMap rejects null keys.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unregistered name, or a registry that has never
     * been created.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Size passed to the AudioCacheMap constructor wherever a fresh map is built.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Writes "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply() commits asynchronously. mergeAndDeleteCache reads this flag to skip names whose
     * merge source is gone.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Absorbs another file's registered map into the active file. The other map gets this
     * service's listeners and merge is called on it with the current map. It then becomes
     * currentMap and is registered under currentFileName. Example: current "a", merge "b" gives
     * the map once loaded for "b" registered as "a", "b"'s stored file deleted, "notfound_b" set
     * and "b" unregistered. Returns true only when a map for the other name was registered.
     */
    private boolean mergeLoadedCache(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                AudioCacheMap otherMap = AudioCacheService.getCacheMap(fileName);
                if (otherMap != null) {
                    if (otherMap != null) {
                        otherMap.deleteListener = mapListener;
                        otherMap.statusListener = mapStatusListener;
                        if (otherMap != AudioCacheService.this.currentMap) {
                            if (AudioCacheService.this.currentMap != null) {
                                otherMap.merge(AudioCacheService.this.currentMap);
                            }
                        }
                        AudioCacheService.this.currentMap = otherMap;
                        AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName,AudioCacheService.this.currentMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, the same place the name refers to in the prefs flag.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        //Delete without broadcasting
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (!success) {
                                    // Falls back to a direct File.delete when the task reports
                                    // failure, and its result is not checked.
                                    file.delete();
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }

                    // Flagged even if the file was already absent, so this name is never offered
                    // for merging again.
                    markFileNotFound(AudioCacheService.this,fileName);

                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                    merged = true;
                }
            }
        }
        return merged;
    }

    /**
     * The broadcast helpers all send through LocalBroadcastManager with CATEGORY_DEFAULT.
     * Download-related ones carry FROM_URI and TO_PATH, file-related ones carry FILENAME.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FROM_URI",fromUri);
        intent.putExtra("com.jaldanix.storynonet.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FROM_URI",fromUri);
        intent.putExtra("com.jaldanix.storynonet.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain error with an empty FILE extra and no ERROR_MESSAGE, used when the failing step gave
     * no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    // The download error message is sent in the FILE extra
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FILE",message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the single-argument overload, the key goes in FILE and the text in ERROR_MESSAGE, so
     * receivers can tell the forms apart by whether ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.jaldanix.storynonet.extra.FILE",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when overwrite is off and the cached file still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FROM_URI",fromUri);
        intent.putExtra("com.jaldanix.storynonet.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the FROM_URI and TO_PATH extras of the download broadcasts for the key and the
     * deleted path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.FROM_URI",key);
        intent.putExtra("com.jaldanix.storynonet.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from mapStatusListener with a map key, not a cache file name; the key goes in FILE.
     * The status is sent as its enum name, so a null status would throw here.
     */
    private void broadcastStatusChange(String fileName, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.jaldanix.storynonet.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldanix.storynonet.extra.STATUS",status.name());
        intent.putExtra("com.jaldanix.storynonet.extra.FILE",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: both stamps start at 0, so nothing counts as unsaved until the first
     * change or load.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName. It does nothing while no file is active,
     * because startSaving rejects an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * The saver intent carries only the file name; the map itself is published in the static
     * registry just before. savingFileName is set before the start so replies can be matched.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        // A repeat request for the name already saving is dropped, not queued, so changes made
        // meanwhile wait for the next saveIfChanged.
        if (fileName.equals(savingFileName)) return;
        Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(fileName, map);
        serviceIntent.putExtra("com.jaldanix.storynonet.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
    }

    /**
     * Started with plain startService, unlike the saver. A name already loading is dropped.
     * loadingFileName is set first so the loader's replies can be matched, and a matching queued
     * name is cleared.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        Intent serviceIntent = new Intent(AudioCacheService.this,AudioCacheLoader.class);
        serviceIntent.putExtra("com.jaldanix.storynonet.extra.FILENAME",fileName);
        loadingFileName = fileName;
        startService(serviceIntent);
        if (fileName.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example "/a/b/c.mp3" gives "c.mp3", "C:\\x\\y.mp3" gives "y.mp3", "name" stays "name" and
     * null gives "".
     */
    static String extractFileName(String path) {
        if (path == null) return "";
        int startOfFileNamePos = path.lastIndexOf('/');
        if (startOfFileNamePos < 0) startOfFileNamePos = path.lastIndexOf('\\');
        if (startOfFileNamePos >= 0) path = path.substring(startOfFileNamePos + 1);
        return path;
    }

    /**
     * ArraySet keeps each key once, so both download and the DOWNLOADING broadcast can add the
     * same key safely.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     * setActiveFile uses this to save the outgoing file before switching.
     */
    private void saveMap(String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * Makes fileName active. With no registered map, a fresh map is registered and a load started,
     * and merge has no effect. With a registered map, it gets this service's listeners and, when
     * merge is set, merge is called on it with the old map. currentFileName changes last.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(),mapListener);
            currentMap.statusListener = mapStatusListener;
            AudioCacheService.this.registerCacheMap(fileName,currentMap);
            loadCache(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if (merge) {
                if (currentMap != null && map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Sets up the broadcast manager, the low-importance "audio_cache" notification channel on API
     * 26 and later, and the current map's status listener. It then registers the four receivers,
     * each only if it is not yet present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides these notifications on the lock screen; badges, lights and
            // vibration are also switched off.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder so the status listener is never
        // attached to that placeholder.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(),mapListener);
        }
        currentMap.statusListener = mapStatusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldanix.storynonet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jaldanix.storynonet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jaldanix.storynonet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jaldanix.storynonet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jaldanix.storynonet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldanix.storynonet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // Reset together with the saver receiver so a stale name cannot block
                // startSaving's duplicate check.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldanix.storynonet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jaldanix.storynonet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                // Reset together with the loader receiver for the same reason, since loadCache
                // drops names equal to loadingFileName.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jaldanix.storynonet.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null. START does no work beyond starting the service.
        String action = intent.getAction();
        if (!action.equals("com.jaldanix.storynonet.AudioCache.action.START")) {
            if (action.equals("com.jaldanix.storynonet.AudioCache.action.SAVE_CACHE")) {
                String fileNameToSave = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                // A missing or empty name falls back to the active file. If there is none,
                // startSaving later rejects the empty name.
                if ((fileNameToSave == null || fileNameToSave.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileNameToSave = currentFileName;
                }
                // ONLY_IF_CHANGED absent or false saves unconditionally. When true it saves only
                // if, for example, lastChangeTime 500 is greater than lastSaveTime 400.
                if (!intent.getBooleanExtra("com.jaldanix.storynonet.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges()) {
                    saveMap(fileNameToSave);
                }
            } else if (action.equals("com.jaldanix.storynonet.AudioCache.action.LOAD_CACHE")) {
                String fileNameToLoad = intent.getStringExtra("com.jaldanix.storynonet.extra.FILENAME");
                // Same fallback to the active file as for saving.
                if ((fileNameToLoad == null || fileNameToLoad.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileNameToLoad = currentFileName;
                }
                loadCache(fileNameToLoad);
            } else if (action.equals("com.jaldanix.storynonet.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.jaldanix.storynonet.extra.OVERWRITE",false);
                boolean autoplay = intent.getBooleanExtra("com.jaldanix.storynonet.extra.AUTOPLAY",false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaldanix.storynonet.extra.AUTOPLAY_INTENT");
                download(key,overwrite,autoplay,autoplayIntent);
            } else if (action.equals("com.jaldanix.storynonet.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.jaldanix.storynonet.extra.FROM_URI");
                deleteCacheFile(key);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so unsaved
        // changes rely on onDestroy or earlier saves.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so replies to the final save below never reach this
     * instance. savingFileName is reset before saveIfChanged, so that save is not dropped as a
     * duplicate.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver if there are unsaved changes. startSaving registers the map, so it
        // stays reachable in the static registry after currentMap is cleared below.
        saveIfChanged();

        // Detaching both listeners stops a map that outlives this instance from calling back into
        // a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    //=============================================================================================
    //=============================================================================================
    //                                  CacheOwner Methods
    //=============================================================================================
    //=============================================================================================

    @Override
    public void setActiveFile(String fileName) {
        // fileName must be non-null. The same name does nothing. With no active file yet, the name
        // is adopted with merging so entries gathered earlier are kept. Otherwise the outgoing map
        // is registered and saved, then the switch happens without merging. Example: active "a",
        // call with "b": save of "a" starts, then "b" is looked up or loaded fresh.
        if (fileName.length() <= 0) return;
        if (currentMap != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName,true);
                return;
            }
            AudioCacheService.registerCacheMap(currentFileName, currentMap);
            saveMap(currentFileName);
        }
        setCurrentFile(fileName,false);
    }

    /**
     * Skips names flagged not found in preferences and the active file itself. Otherwise it asks
     * the loader for the file with MERGE_AND_DELETE; AudioCacheLoaderReceiver then hands the
     * LOADED reply to mergeLoadedCache.
     */
    @Override
    public void mergeAndDeleteCache(String fileName) {
        if (fileName.length() <= 0) return;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        boolean fileNotFound = false;
        if (fileName.length() > 0 && prefs != null) {
            fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        if (fileNotFound) return;
        if (!fileName.equals(currentFileName)) {
            Intent mergeIntent = new Intent(AudioCacheService.this,AudioCacheLoader.class);
            mergeIntent.putExtra("com.jaldanix.storynonet.extra.FILENAME",fileName);
            mergeIntent.putExtra("com.jaldanix.storynonet.extra.MERGE_AND_DELETE",true);
            startService(mergeIntent);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setItemSize(key, size);
        }
    }

    @Override
    public boolean enqueueDownload(String key) {
        // Plain download with no overwrite and no autoplay.
        return download(key,false,false,null);
    }

    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight returns true without a second start or a second count.
        if (isPending(key)) return true;
        if (currentMap != null && key != null && key.length() > 0) {
            // The cached shortcut needs both the map entry and the file on disk. An entry whose
            // file is gone falls through to a fresh download.
            if (!overwrite && currentMap.isItemCached(key)) {
                String toPath = currentMap.getItemPath(key);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentMap.setItemStatus(key, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(key,toPath);
                    return true;
                }
            }
            // Returns false with no state change when the network is unavailable. Every started
            // download enters the foreground and adds one to activeDownloads.
            if (NetworkUtils.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                currentMap.setItemStatus(key, CacheItem.ItemStatus.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                // The target name is produced and stored in the map before the intent is built,
                // because the TO_PATH extra reads the item path from the map.
                String nameWithExtension = currentMap.createFileName(key);
                currentMap.setItemFileName(key, nameWithExtension);
                Intent downloaderIntent = new Intent(this,FileDownloader.class);
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.FROM_URI",key);
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.TO_PATH",currentMap.getItemPath(key));
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.ACCEPT_HEADER","audio/*");
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.AUTOPLAY",autoplay);
                // The active file name travels with the request so the result broadcasts can be
                // matched against currentFileName later.
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.AUDIO_CACHE_FILENAME",currentFileName);
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.jaldanix.storynonet.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite parameter here only
                // decides whether the cached-file shortcut is skipped.
                downloaderIntent.putExtra("com.jaldanix.storynonet.extra.OVERWRITE",false);
                ArrayList<String> unacceptableList = new ArrayList<>();
                unacceptableList.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.jaldanix.storynonet.extra.UNACCEPTABLE_MIME_TYPES",unacceptableList);
                startService(downloaderIntent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            // Only QUEUED or DOWNLOADING items get a cancel request. The receiver's CANCELLED
            // branch does the bookkeeping when that broadcast arrives.
            CacheItem.ItemStatus status = currentMap.getItemStatus(key);
            if (status == CacheItem.ItemStatus.QUEUED
                    || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.jaldanix.storynonet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.jaldanix.storynonet.extra.FROM_URI", key);
                cancelIntent.putExtra("com.jaldanix.storynonet.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.jaldanix.storynonet.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even if its path is empty or the asynchronous
     * delete later fails. On success the flag is cleared, the status set to READY and DELETED
     * broadcast. On failure an error message with the path is broadcast. A file already missing
     * just has its flag and status reset, with no broadcast.
     */
    @Override
    public boolean deleteCacheFile(String key) {
        boolean ok = false;
        if (currentMap != null && key != null && key.length() > 0) {
            if (currentMap.isItemCached(key)) {
                final String path = currentMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    // A final copy of the key for the delete callback, which reads it after this
                    // method returns.
                    final String fileName = key;
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    currentMap.setItemFlag(fileName,false);
                                    currentMap.setItemStatus(fileName, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(fileName,path);
                                } else {
                                    broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        currentMap.setItemFlag(key,false);
                        currentMap.setItemStatus(key, CacheItem.ItemStatus.READY);
                    }
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * The CacheOwner setters and getters below forward to the current map. With no map, the
     * setters do nothing and the getters return an empty item, false or "".
     */
    @Override
    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    @Override
    public void setItemProgressStatus(String key, int progressPercent, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            currentMap.setItemProgressStatus(key, progressPercent, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(key, flag);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public boolean isItemCached(String key) {
        if (currentMap != null) {
            return currentMap.isItemCached(key);
        } else {
            return false;
        }
    }

    @Override
    public String getItemPath(String key) {
        if (currentMap != null) {
            return currentMap.getItemPath(key);
        } else {
            return "";
        }
    }

    @Override
    public String getItemFileName(String key) {
        if (currentMap != null) {
            return currentMap.getItemFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Holds download keys (URIs) despite the parameter name. It returns false for a null key or
     * when no download is pending.
     */
    final boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

}
