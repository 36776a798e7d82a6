package com.brimevio.turkiat1.sgt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Finishes a download that belongs to a cache file other than the current one: SET_DOWNLOADED
 * marks KEY as cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's), writes that file and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.brimevio.turkiat1.sgt.extra.";
    private static final String BROADCAST = "com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any check, so an ignored intent still brings the service to the
        // foreground.
        AudioCacheSaver.showSavingNotification(this);
        // Other actions are ignored, and no broadcast is sent.
        if (intent == null || !"com.brimevio.turkiat1.sgt.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Without a registered map, the file's items are read into a new, unregistered map so
            // the write below keeps them. A file that does not exist yet starts empty.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    map.read(this, filename);
                }
            }
            // Each setter makes the item the most recently used. Only setStatus tells a listener,
            // and a new map has none.
            map.setCached(key, true);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written whether or not the map is registered.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST + result, intent));
    }
}
