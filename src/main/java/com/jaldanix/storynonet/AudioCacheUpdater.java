/*
 * Handles each SET_DOWNLOADED request on the IntentService worker thread while running as a
 * foreground service. It finds the named cache map and marks the file for the key as cached and
 * downloaded. It then writes the map back to its app file and broadcasts the outcome with the
 * request's own extras.
 */
package com.jaldanix.storynonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY into PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the active one, and saves that file; broadcasts SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.jaldanix.storynonet.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under the same notification id and text that the saver uses.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A registered map is edited in place, so whatever already holds it sees the change.
            // The file is read only when no map is registered, and a missing file starts an empty
            // map of the default size.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path component is stored, because the map resolves file names against
            // its own folder: a PATH ending in audio/x.mp3 stores x.mp3.
            map.setItemFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the cache
        // file name back with the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jaldanix.storynonet.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
