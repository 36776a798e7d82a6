/*
 * Runs one end-to-end pass: it switches the cache to audio_cache.json, downloads the url property,
 * and saves and loads the cache. It then builds a playlist from the built-in resource arrays,
 * saves it to the playlist property's file, clears it and loads it back. After each step run()
 * lets Host finish every started service, prints the broadcasts that arrived and clears them, so
 * each line appears once, in the order the broadcasts came.
 */
package com.brimevio.turkiat1.sgt;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;

/**
 * Starts the app's services in their host, Robolectric, as the app's other parts would, and
 * prints each local broadcast and the end state:
 * mvn -q test -Dtest=Start -Durl=URL -Dplaylist=FILENAME
 * URL is an http URL on this machine or a file: URL; FILENAME names the playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String PACKAGE = "com.brimevio.turkiat1.sgt.";
    private static final String CACHE_FILENAME = "audio_cache.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Test
    public void start() throws Exception {
        // With no url property, the download is still requested with an empty URI.
        String url = System.getProperty("url", "");
        String playlistFilename = System.getProperty("playlist", "playlist.json");
        broadcasts = Host.recordBroadcasts();

        System.out.println("== Audio cache: switch to " + CACHE_FILENAME + ", download " + url + ", save and load");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cache is used through its binder, as a bound client would, while start commands go
        // through the same controller.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).getService();
        cache.switchCacheFile(CACHE_FILENAME, false);
        run();
        controller.withIntent(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD")
                .putExtra(PACKAGE + "extra.FROM_URI", url)).startCommand(0, 1);
        run();
        // SAVE_CACHE runs before LOAD_CACHE, so the load reads back the file just saved.
        for (String action : new String[]{"SAVE_CACHE", "LOAD_CACHE"}) {
            controller.withIntent(new Intent(PACKAGE + "AudioCache.action." + action)
                    .putExtra(PACKAGE + "extra.FILENAME", CACHE_FILENAME)).startCommand(0, 1);
            run();
        }
        CacheItem item = cache.getCacheItem(url);
        System.out.println("item: status " + item.status + ", cached " + item.cached + ", path " + item.path);

        System.out.println("== Playlist: build from the built-in tracks, save to " + playlistFilename + ", load");
        Resources res = app.getResources();
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("built-in", "Built-in tracks")
                .addTracks(res.getStringArray(R.array.playlist_files), res.getStringArray(R.array.playlist_titles),
                        res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types))
                .build());
        app.startService(new Intent(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                app, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.class)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", playlistFilename));
        run();
        // Clearing the current playlist first means that any tracks printed below come from the
        // file just saved.
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.createLoadIntent(app, playlistFilename));
        run();
        System.out.println("status: " + Audioplayer_1614072167_e63a50a8b8_PlaylistManager.readStatus(app));
        Playlist playlist = Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (Playlist.Track track : playlist.content) {
                System.out.println("track: " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
            }
        }
    }

    /** Runs the started services and prints the broadcasts that arrived. */
    private void run() throws ClassNotFoundException {
        Host.runStartedServices();
        // The list is synchronized, so iterating over it needs the list's own lock, since the
        // receiver may add to it.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                // The package prefix is cut from actions and extra keys to keep each line short.
                StringBuilder line = new StringBuilder(intent.getAction().replace(PACKAGE, ""));
                Bundle extras = intent.getExtras();
                // An intent without extras prints only its action.
                for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
                    line.append(' ').append(key.replace(PACKAGE, "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
            // Clearing leaves only the next step's broadcasts for the next call.
            broadcasts.clear();
        }
    }
}
