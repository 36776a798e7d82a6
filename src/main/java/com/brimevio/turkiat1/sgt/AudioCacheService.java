/*
 * Keeps an in-memory cache of downloaded audio items, keyed by source URI, and coordinates
 * separate loader, saver, downloader and updater services through local broadcasts. Requests
 * arrive through onStartCommand actions or through the bound service's public methods.
 * enqueueDownload hands a URI to FileDownloader, and FileDownloaderReceiver turns that
 * downloader's broadcasts into item status changes, notification progress and broadcasts of its
 * own. Each status change stamps lastChangeTime; when the last active download ends, or the
 * service is destroyed, saveIfChanged starts AudioCacheSaver if a change came after the last save.
 * startSaver registers the map in the static registry before saving, and loader results are looked
 * up in it by file name, so that registry links the services. Loads and saves of the same file are
 * kept apart: a load requested during that file's save is queued and started when the save reports
 * back.
 */
package com.brimevio.turkiat1.sgt;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity given to every AudioCacheMap this class creates: at field initialisation, in
     * onCreate and in switchCacheFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts downloads that raised the foreground notification and have not yet reported back.
     * Each result handler decrements it and clamps it at zero; reaching zero saves any changes and
     * removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Receives deletions the map performs on its own. A success becomes a DELETED broadcast
     * carrying the key and file name; a failure becomes an ERROR broadcast with a localized
     * message that names the file.
     */
    private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Map for the cache file named by currentFilename. onCreate replaces it when it is null or
     * EMPTY, and onDestroy sets it to null, which is why every accessor below checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
    /**
     * Name of the cache file behind cacheMap; empty until switchCacheFile sets it. enqueueDownload
     * sends it with each download so the results can be matched to the right file.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * File the loader is working on, or empty. loadCache will not start a second load of this
     * name, and loader results for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Compared with lastSaveTime by isSaveNeeded: a change stamped at 1000 after a save stamped at
     * 900 means the file still needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when startSaver launches a save; copied into lastSaveTime only when that save
     * succeeds.
     */
    private long savingStartTime;
    /**
     * Built once and reused, so every progress update rewrites the same notification rather than
     * starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs handed to a downloader whose result has not arrived yet. It is set to null rather than
     * left empty when its last entry is removed; isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so shared by every instance of the service; created on the first registration and
     * keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File whose load waits for the save of the same name to finish; empty when nothing waits.
     */
    private String queuedFilename = "";
    /**
     * File currently being saved, or empty. startSaver will not start a second save of this name,
     * and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * When not null, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast for the current file adopts the loaded
     * map. A LOADED broadcast with MERGE_AND_DELETE instead folds another file's map into the
     * current one and then removes that file. Cancellations and errors are reported only for the
     * load named in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded file is an extra file to be absorbed into the
                    // current cache, not a replacement for it.
                    if (intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, since that step would
                        // also delete the file that holds the current data.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                newMap.deleteListener = cacheEventListener;
                                newMap.statusListener = cacheStatusListener;
                                // The current map's entries are merged into the newly loaded map,
                                // and that map then becomes the current one, so entries from both
                                // files survive.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                // The merged map is registered under the current name, not
                                // under the loaded file's name, so later lookups of the current
                                // file find the merged result.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of deleting the merged file is ignored.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The absorbed file is recorded as not found in shared
                                // preferences, since its data now lives in the current file.
                                markFileNotFound(AudioCacheService.this, filename);
                                // The absorbed file's registry entry is dropped so that
                                // getCacheMap no longer returns its map under the old name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime makes isSaveNeeded true, so the next
                        // saveIfChanged writes the merged result to the current file.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCacheFile adopts the map registered under this name and merges the
                        // old map's entries into it. If no map is registered, it creates an empty
                        // one and starts another load.
                        switchCacheFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets loadCache start a new load of this file later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                // For a merge load a missing file is only recorded; the current cache is
                // unaffected, so no error is broadcast.
                if (intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                // Errors from merge loads are ignored, leaving the current map as it was.
                if (!intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Every outcome clears
     * savingFilename and then starts any load that loadCache queued while the save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                // Results for any name other than the file being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time becomes lastSaveTime, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    // savingFilename must be cleared before loadCache runs; otherwise loadCache
                    // would see the name still being saved and queue it again instead of loading
                    // it.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name that enqueueDownload
     * attached; isCurrentMap tells whether the download belongs to the current file. A download
     * for another file is still tracked when the current map happens to hold the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap = filename != null && filename.equals(currentFilename);
            if ("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                // A URI is added to the pending set again when DOWNLOADING arrives; the set
                // ignores duplicates, so the count of downloads is not affected.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH");
                        // The item is marked as kept and downloaded before any broadcast, so
                        // listeners that query the map see the new state.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // For another cache file, AudioCacheUpdater's result sends the autoplay
                        // intent and DOWNLOADED, so they go out once.
                        if (isCurrentMap && intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Pending state is read before the URI is removed below, because after
                        // removal isPendingDownload would return false.
                        boolean isPending = isCurrentMap || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (isCurrentMap) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // Only downloads this service counted lower activeDownloads; for example,
                        // two pending downloads both finishing bring it from 2 to 0, and then one
                        // save runs and the notification is removed.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The file path is handed to AudioCacheUpdater, which records it in the cache
                    // file the download belongs to.
                    if (!isCurrentMap) {
                        // The download belongs to another cache file, so that file is updated separately.
                        String toPath = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null &&
                                fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent i = new Intent("com.brimevio.turkiat1.sgt.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including the autoplay flag and
                                // intent, are copied before the updater-specific extras are
                                // written over them.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.brimevio.turkiat1.sgt.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.brimevio.turkiat1.sgt.extra.KEY", fromUri);
                            i.putExtra("com.brimevio.turkiat1.sgt.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || cacheMap.hasItem(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long bytesRead = intent.getLongExtra("com.brimevio.turkiat1.sgt.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brimevio.turkiat1.sgt.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH");
                    // Only the last path segment is shown: "/a/b/song.mp3" gives "song.mp3".
                    // Backslash is tried only when there is no slash, and a path with neither
                    // separator is shown whole.
                    String filePart = "";
                    if (toPath != null) {
                        filePart = toPath;
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filePart = toPath.substring(i + 1);
                        }
                    }
                    // Total bytes become the progress bar's maximum and bytes read its current
                    // value, with a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();
                    // The same id as the foreground notification, so progress rewrites that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || cacheMap.hasItem(fromUri))) {
                    // The status is set to CANCELLED for every matching URI, but the counter drops
                    // only for downloads this service counted.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentMap || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentMap || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A downloader message is forwarded in the FILE extra of the ERROR broadcast;
                    // without one, broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentMap || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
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

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Keys in
     * the pending set are removed and lower activeDownloads; other keys only produce the
     * DOWNLOADED broadcast on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.PATH");
                    // Autoplay happens here because FileDownloaderReceiver plays only downloads
                    // for the current file.
                    if (intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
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
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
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

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sent when enqueueDownload finds the item already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI", fromUri);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent both for cancelled loads and cancelled saves, with the file name in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI", fromUri);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI", fromUri);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI", fromUri);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error: the FILE extra is empty and no ERROR_MESSAGE extra is sent.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The key or name goes in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.ERROR_MESSAGE", message);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a normal load and after a merge load, each time with the name of the file that
     * was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brimevio.turkiat1.sgt.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns false once onDestroy has dropped the map.
     */
    public final boolean isCached(String key) {
        return cacheMap == null ? false : cacheMap.isCached(key);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Each call raises activeDownloads by one, which a result handler later lowers by one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to FileDownloader,
     * and false when there is no map, the URI is empty, or there is no connectivity. The pending
     * check comes first, so repeat requests for the same URI return true without starting a second
     * download.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap == null ||
                fromUri == null ||
                fromUri.length() <= 0) {
            return false;
        }
        // A cached flag alone is not enough: the file must also exist on disk. If it is gone, the
        // item falls through and is downloaded again.
        if (!overwrite && isCached(fromUri)) {
            String toPath = getItemPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Connectivity is checked only after the disk check, so items already on disk are served
        // without a network.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        // The foreground notification is started only for a download that is handed on, so each
        // raise of activeDownloads is matched by the downloader's result.
        showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
        // Status becomes QUEUED before the downloader starts; the downloader's broadcasts then
        // move it on.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The cache directory is created before the downloader is told to write into it.
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();
        // A new path is generated and stored on the item, and TO_PATH is read back from the map.
        String toPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI", fromUri);
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that was current at request time, so its results reach
        // that file's cache even if the current file changes meanwhile.
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.brimevio.turkiat1.sgt.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.brimevio.turkiat1.sgt.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        // Marked pending only after the downloader is started.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns false when there is no map, the key is empty or not cached, or there is no
     * connectivity. True means only that the deletion started or the entry was reset, not that it
     * succeeded. An existing file is deleted asynchronously and the result arrives in the
     * callback. A missing file resets the entry at once, with no broadcast. An empty path changes
     * nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap == null ||
                filename == null ||
                filename.length() <= 0 ||
                !ConnectivityChecker.isAvailable() ||
                !isCached(filename)) {
            return false;
        }
        final String path = cacheMap.getPath(filename);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean success) {
                        if (success) {
                            cacheMap.setCached(filename, false);
                            cacheMap.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                cacheMap.setCached(filename, false);
                cacheMap.setStatus(filename, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    /**
     * The keep flag is stored as the item's cached flag.
     */
    public final void setItemKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setCached(key, keep);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Attached to every map this service adopts. It stamps lastChangeTime, which is what lets
     * isSaveNeeded report unsaved work, then broadcasts STATUS_CHANGE with the status name and
     * key, and finally calls statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.brimevio.turkiat1.sgt.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.brimevio.turkiat1.sgt.extra.STATUS", status.name());
            i.putExtra("com.brimevio.turkiat1.sgt.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager first, because the map listeners and all four receivers
        // send or register through it. Each receiver is registered only when its field is null, so
        // it is never registered twice.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "audio_cache" matches the id used by getNotificationBuilder. It has low
            // importance, is hidden on the lock screen, and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), // The user-visible name of the channel.
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced with a fresh one of the default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename is reset when the saver receiver is registered, so no earlier
                // save name blocks startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFilename is reset when the loader receiver is registered, so loadCache
                // does not skip the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no broadcast arrives during teardown.
        // saveIfChanged runs while cacheMap is still set, because startSaver does nothing with a
        // null map. Only then are the listeners detached and the map dropped.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True only when a change is newer than the last successful save's start time.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; does nothing while that name is empty, since startSaver ignores
     * empty names.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service. SAVE_CACHE and LOAD_CACHE fall back to the current file
        // when no name is given. With ONLY_IF_CHANGED set, a save runs only when isSaveNeeded is
        // true; otherwise it always runs. START_NOT_STICKY means the service is not restarted
        // after the system kills it.
        String action = intent.getAction();
        if (!action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.START")) {
            if (action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                if (!intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.ONLY_IF_CHANGED", false) ||
                        isSaveNeeded()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadCache(filename);
            } else if (action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.SET_ITEM")) {
                // No work is done for this action.
            } else if (action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.brimevio.turkiat1.sgt.extra.AUTOPLAY_INTENT");
                enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.brimevio.turkiat1.sgt.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * An empty name is ignored. A null map removes the entry for that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The registry is created on the first registration of a non-empty name.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, written asynchronously by apply. Empty names are ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Does nothing for an empty name, a null map, or a file already being saved. The map is
        // registered under the name before the saver starts, so getCacheMap returns it while the
        // save runs. The start time is kept for lastSaveTime.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.brimevio.turkiat1.sgt.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, an empty registry, or a name that was never registered.
        return filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Adopts the map registered under filename, merging the old map's entries into it when
     * mergeCaches is set. If no map is registered, a new empty map is created, registered under
     * that name and loaded. In both cases currentFilename is set last. For example, switching to
     * "b" with nothing registered starts a load of "b"; when it finishes, the LOADED broadcast
     * calls this method again and finds the registered map.
     */
    final void switchCacheFile(String filename, boolean mergeCaches) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = cacheEventListener;
            map.statusListener = cacheStatusListener;
            if (mergeCaches && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created on first use with channel "audio_cache"; ongoing, no timestamp, and alerts only
        // once, so progress updates stay silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // An ArraySet; adding a URI that is already present changes nothing.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores empty names and a file that is already loading. A file that is being saved is
     * queued until the save ends. Starting the load clears the same name from the queue, so it is
     * not loaded twice.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            queuedFilename = filename;
            return;
        }
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brimevio.turkiat1.sgt.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Always saves the current map, and registers it under the given name even if that is not
     * currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }
}
