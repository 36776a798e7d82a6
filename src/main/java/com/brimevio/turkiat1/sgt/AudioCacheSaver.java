package com.brimevio.turkiat1.sgt;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file and reports SAVED
 * or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.brimevio.turkiat1.sgt.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Brings a service started with startForegroundService to the foreground, as Android 8 and
     * later require, on the audio cache's notification channel.
     */
    static void showSavingNotification(Service service) {
        // Callers call this first, before any check, so even an ignored request brings the service
        // to the foreground.
        service.startForeground(R.id.audio_cache_saving_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showSavingNotification(this);
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brimevio.turkiat1.sgt.extra.FILENAME");
        // Only a registered map is written. A name with no registered map reports ERROR and leaves
        // the file as it is.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case with the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(BROADCAST + result, intent));
    }
}
