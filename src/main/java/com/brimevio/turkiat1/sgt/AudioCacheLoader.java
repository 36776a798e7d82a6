package com.brimevio.turkiat1.sgt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a new map, registers it with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE. A merge
 * of a file flagged as not found answers FILE_NOT_FOUND without reading.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.brimevio.turkiat1.sgt.extra.";
    private static final String BROADCAST = "com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A merge does not read a file that the AudioCacheService preferences flag as not found;
        // that flag is trusted over the disk.
        if (intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false) &&
                getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A fresh map is registered only after a full read, so a failed read registers
                // nothing.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.read(this, filename);
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Sent in every case, carrying the request's extras, FILENAME and MERGE_AND_DELETE among
        // them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST + result, intent));
    }
}
