package com.brimevio.turkiat1.sgt;

/**
 * One item of the audio cache: where its file is, whether it is kept as cached, its status and
 * its download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item and an empty item share these defaults: no path, not cached, READY, progress 0.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /** An item that is not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is immutable or primitive, so later changes to either item never reach the
     * other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
