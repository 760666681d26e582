package com.jaldanix.storynonet;

/**
 * An entry of an {@link AudioCacheMap}: the file that holds the download of an address.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The address whose download this is. */
    public final String key;
    /** The name of the file in the cache folder. */
    public String fileName = "";
    /**
     * A new item starts READY and not cached, with size and progress 0.
     */
    public ItemStatus status = ItemStatus.READY;
    /** Set while the file holds the whole download. */
    public boolean cached;
    public int size;
    public int progressPercent;

    /**
     * The key is fixed; the file name, status and progress change in place.
     */
    public CacheItem(String key) {
        this.key = key;
    }

    /** The item of an address that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
