package com.jaldanix.storynonet;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: downloads of addresses into the cache folder,
 * and the state of each address's item in the active cache file's map.
 */
public interface CacheOwner {

    /**
     * Told the key and the new status when an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    /** Makes the map kept in the given file the active one. */
    void setActiveFile(String fileName);

    /** Merges the map kept in another file into the active one, and deletes that file. */
    void mergeAndDeleteCache(String fileName);

    /**
     * The size is an int, so a size above Integer.MAX_VALUE bytes (about 2 GB) cannot be stored.
     */
    void setItemSize(String key, int size);

    boolean enqueueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCacheFile(String key);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemProgressStatus(String key, int progressPercent, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();
}
