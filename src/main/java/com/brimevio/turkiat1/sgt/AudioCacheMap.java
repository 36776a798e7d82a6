package com.brimevio.turkiat1.sgt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache file by key (the URI an item is downloaded from), least recently
 * used first. It holds at most its size: one more item removes the least recently used one,
 * deletes its file and tells the DeleteListener. Its methods are synchronized, because the
 * loader, saver and updater use maps on their own threads.
 */
public class AudioCacheMap {

    /**
     * Called once for each trimmed item, with the map's lock still held. success is also true when
     * the file did not exist.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /** A placeholder that keeps no items. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so it can be swapped without the map's lock; trim and notifyStatus read it once
     * into a local.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;
    private final int size;
    /**
     * Access order (third argument true): get and put move an entry to the end, so iteration
     * starts at the least recently used. containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item when the key is not in the map. */
    public synchronized CacheItem getItem(String key) {
        // Reading counts as a use: get moves the item to the most recently used end.
        CacheItem item = items.get(key);
        // Changes to the returned copy do not reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        // A setter on an absent key creates the item, which can trim out the least recently used
        // one.
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Empty for an absent key, and getFileName then gives an empty name.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The name of the item's file, without its directory; empty when it has none. */
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /** The cache directory: audio_cache in java.io.tmpdir, which Android sets to the app's cache directory. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory for the key: a digest of the whole key, so that two keys never
     * share a file, then the key's last segment.
     */
    public String createPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder prefix = new StringBuilder();
            // The first 16 of the 32 digest bytes, as 32 hex characters.
            for (int i = 0; i < 16; i++) {
                prefix.append(String.format("%02x", digest[i]));
            }
            return new File(getDirectory(), prefix + "_" + name).getPath();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The listener is told after the lock is released, so it does not run while other threads wait
     * on the map.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /** The other map's items join this one as the most recently used, replacing the same keys. */
    public void merge(AudioCacheMap other) {
        // Copies the other map under its own lock first, then takes this map's lock. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> joining = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                joining.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : joining.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // Trims once, after all items have joined. Older items go first, then the earliest
            // joined ones, because joining follows the other map's order, least recently used
            // first.
            trim();
        }
    }

    /** Writes the items, least recently used first, to the internal-storage file. */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONArray json = new JSONArray();
            // Iterating does not reorder the access-ordered map.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // MODE_PRIVATE replaces the file's content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write audio cache file: " + filename, e);
        }
    }

    /**
     * Adds the items of the internal-storage file. A missing file throws FileNotFoundException,
     * content that is not an audio cache an IOException.
     */
    synchronized void read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // Items are made in file order, so the file's last item ends up as the most recently
            // used, as write stored them. If a file holds more than size items, the first ones are
            // trimmed during the read and their files are deleted.
            JSONArray json = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                // A key already in the map is overwritten and moved to the end.
                CacheItem item = item(entry.getString("key"));
                item.path = entry.optString("path");
                item.cached = entry.optBoolean("cached");
                // A status name not in the enum throws IllegalArgumentException, which is reported
                // below as not an audio cache.
                item.status = CacheItem.Status.valueOf(entry.optString("status", "READY"));
                item.progress = entry.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Read once, so a listener cleared by another thread between the check and the call is
        // never called as null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** The key's item, made when absent; it becomes the most recently used. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // With size 0, as in EMPTY, the new item is trimmed at once and the returned item
            // belongs to no map, so setters keep nothing.
            trim();
        }
        return item;
    }

    /** Removes the least recently used items beyond the size and deletes their files. */
    private void trim() {
        List<Map.Entry<String, CacheItem>> removed = new ArrayList<>();
        // Removes from the front, the least recently used, until only size items remain.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > size; ) {
            removed.add(it.next());
            it.remove();
        }
        // Files are deleted after all removals, still under the map's lock.
        for (Map.Entry<String, CacheItem> entry : removed) {
            File file = new File(entry.getValue().path);
            // A missing file counts as deleted.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(entry.getKey(), entry.getValue().path, success);
            }
        }
    }
}
