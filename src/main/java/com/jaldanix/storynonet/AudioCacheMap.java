package com.jaldanix.storynonet;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of an audio cache by key, at most a given count: one more evicts the oldest, with its
 * file. The files are kept in a folder of external storage; the map itself as JSON in an app file.
 */
public class AudioCacheMap {

    /**
     * Told of each file that eviction tries to delete: the item's key, the file's path, and
     * whether File.delete succeeded.
     */
    public interface MapListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, and copied to a local before each call, so the null check and the call see the
     * same listener.
     */
    public volatile MapListener deleteListener;
    public volatile CacheOwner.StatusListener statusListener;
    private final int maxItems;
    /**
     * Kept in insertion order, oldest first: eviction always takes the first key. Guarded by this
     * object's lock.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, MapListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** The folder that holds the cached files. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jaldanix.storynonet/files/audio").getPath();
    }

    /** A file name of its own for the download of an address, with the address's extension. */
    public String createFileName(String key) {
        // Example: a key ending in /story.mp3 gives a name-based UUID, the same for the same key,
        // followed by .mp3. A last segment with no dot, or no segment at all, gives no extension.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (dot < 0 ? "" : name.substring(dot));
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() rather than null; the getters below read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isItemCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    /** The path of the item's file, or "" while it has none. */
    public synchronized String getItemPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    public synchronized void setItemFileName(String key, String fileName) {
        // The setters create the item when it is missing, which may evict the oldest item.
        obtain(key).fileName = fileName;
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        // Keeps the item's current progress and changes only its status.
        setItemProgressStatus(key, getItem(key).progressPercent, status);
    }

    public void setItemProgressStatus(String key, int progressPercent, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progressPercent = progressPercent;
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called after the lock is released, and only when the status differs from
        // the one before.
        CacheOwner.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /** Takes the other map's items that this one lacks, or holds without a file. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                // Items are taken as they are, not copied, so afterwards both maps hold the same
                // objects. An item this map lacks is added; one it holds without a file is
                // replaced by their cached one. Each put may evict this map's oldest item.
                if (!hasItem(item.key) || (item.cached && !isItemCached(item.key))) put(item);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // Called only from synchronized methods.
        return item != null ? item : put(new CacheItem(key));
    }

    /** Adds the item, evicting the oldest items past the map's size. */
    private CacheItem put(CacheItem item) {
        // Removing first moves a re-added key to the newest end; LinkedHashMap.put alone would
        // keep its old place.
        items.remove(item.key);
        items.put(item.key, item);
        // Example: with maxItems 3 and three items, a fourth evicts the first. The item just added
        // is last, so it goes only when maxItems is 0 or less.
        while (items.size() > maxItems) {
            CacheItem oldest = items.remove(items.keySet().iterator().next());
            // Only an item marked cached has its file deleted. Eviction goes ahead even when the
            // delete fails; the listener only hears of the outcome.
            if (oldest.cached) {
                File file = new File(getDirectory(), oldest.fileName);
                boolean deleted = file.delete();
                MapListener listener = deleteListener;
                if (listener != null) listener.onFileDeleted(oldest.key, file.getPath(), deleted);
            }
        }
        return item;
    }

    /** Writes the map as JSON to the app file of the given name. */
    public void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Only the reading of the items is under the lock; the file is written after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    // progressPercent is not part of the file.
                    array.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                            .put("status", item.status.name()).put("cached", item.cached).put("size", item.size));
                }
            }
            json.put("maxItems", maxItems).put("items", array);
        } catch (JSONException e) {
            // JSON errors surface as IOException, the one failure the callers handle.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map from the app file of the given name.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map has no delete listener. If the file lists more items than maxItems,
            // the oldest are evicted as they are read and their cached files deleted unannounced.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxItems"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.fileName = object.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown status name; it is caught
                // below with the JSON errors.
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
                item.size = object.getInt("size");
                map.put(item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // Bad content becomes a plain IOException, not FileNotFoundException, so
            // AudioCacheLoader reports it as ERROR.
            throw new IOException(e);
        }
    }
}
