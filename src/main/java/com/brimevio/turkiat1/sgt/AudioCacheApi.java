package com.brimevio.turkiat1.sgt;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Called by AudioCacheMap after setStatus and setProgressAndStatus, on the thread that set the
     * status and after that map's lock is released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String key);

    boolean queueDownload(String key);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String filename);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemKeep(String key, boolean keep);

    void setItemProgress(String key, int progress);

    void setItemProgressWithStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    String getCacheDirectory();
}
