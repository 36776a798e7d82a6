/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a fake MP3
 * and an HTML page, then checks the cache map, the files on disk and the local broadcasts that
 * follow. Each test starts work through intents sent to the one service controller or through
 * direct calls on the service. It then calls Host.runStartedServices, so every service started
 * along the way runs to its end and its broadcasts reach the list recorded in setUp. Cache files
 * the service writes are read back into a separate AudioCacheMap, so the tests check what was
 * persisted and not only what is in memory.
 */
package com.brimevio.turkiat1.sgt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Joined with a name, these prefixes give the extra keys, the actions and the broadcast
     * actions the service uses; for example, ACTION + "DOWNLOAD" is the download action and
     * BROADCAST + "DELETED" the deletion broadcast.
     */
    private static final String EXTRA = "com.brimevio.turkiat1.sgt.extra.";
    private static final String ACTION = "com.brimevio.turkiat1.sgt.AudioCache.action.";
    private static final String BROADCAST = "com.brimevio.turkiat1.sgt.AudioCache.broadcast.";
    /**
     * Only the bytes matter: the server sends them as audio/mpeg, and the download test compares
     * the cached file with them byte for byte.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private List<Intent> broadcasts;
    /**
     * Holds the single service instance built in setUp, so intents sent through the controller and
     * direct calls on service reach the same object.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so url() has to read the bound port back from
        // the server instead of assuming one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", SONG);
        // A second path answers with an HTML content type; downloadErrors expects the service to
        // report it as an error.
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        // The receiver is registered before the service is created, so a broadcast sent while it
        // is created is recorded too.
        broadcasts = Host.recordBroadcasts();
        // create() runs only onCreate; each test then drives start commands or public methods
        // itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Each request to the path gets status 200, the given Content-Type and the whole body; passing
     * body.length up front sends a fixed Content-Length.
     */
    private void serve(String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body ends the exchange; without it the client would go on
            // waiting for bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends one intent with a single string extra as start id 1, the way a started command arrives
     * from Android.
     */
    private void start(String action, String extra, String value) {
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    /**
     * The new map is sized like the service's default cache, so a file written by the service can
     * be read back and compared.
     */
    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.read(app, filename);
        return map;
    }

    @Test
    public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/song.mp3");
        // Local broadcasts bypass the application's sendBroadcast, so the first global broadcast
        // the shadow records is expected to be this autoplay intent, fired once the download is
        // done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // Runs the services the download started, and any they start, until none is left, so the
        // checks below see a finished download.
        Host.runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(item.path, Host.find(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The downloader's own progress broadcast must also have arrived, not just the cache
        // service's broadcasts.
        assertNotNull(Host.find(broadcasts, "com.brimevio.turkiat1.sgt.FileDownloader.broadcast.PROGRESS"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadErrors() throws Exception {
        String song = url("/song.mp3");
        // The first request fetches the song; the second, made once that one has finished, finds
        // it cached and must answer ALREADY_IN_CACHE with the same URI.
        assertTrue(service.queueDownload(song));
        Host.runStartedServices();
        assertTrue(service.queueDownload(song));
        Host.runStartedServices();
        assertEquals(song, Host.find(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // Across both requests this service instance never called startForeground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The HTML page must fail: the ERROR broadcast names its content type, the item is marked
        // ERROR and no file is left at the item's path.
        String page = url("/page");
        service.queueDownload(page);
        Host.runStartedServices();
        assertTrue(Host.find(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("/song.mp3");
        service.queueDownload(uri);
        Host.runStartedServices();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // DELETE arrives through onStartCommand; idleUntil then idles the main looper for up to
        // five seconds until DELETED is recorded.
        start("DELETE", "FROM_URI", uri);
        Host.idleUntil(() -> Host.find(broadcasts, BROADCAST + "DELETED") != null);
        assertEquals(file.getPath(), Host.find(broadcasts, BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A second delete of the same URI finds nothing to remove and returns false.
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    public void cacheFileIsSwitchedSavedAndLoadedBack() throws Exception {
        // The cast relies on onBind returning a ServiceBinder; the test then works through the
        // binder, as a bound client would.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        bound.switchCacheFile("switch.json", false);
        // The switch starts services of its own, which are run here before any item is added.
        Host.runStartedServices();
        bound.setItemKeep("key", true);
        bound.setItemStatus("key", CacheItem.Status.DOWNLOADED);

        // SAVE_CACHE writes the current map to switch.json; reading the file into a separate map
        // shows that the item and its DOWNLOADED status were saved.
        start("SAVE_CACHE", "FILENAME", "switch.json");
        Host.runStartedServices();
        assertEquals("switch.json", Host.find(broadcasts, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = readCacheFile("switch.json");
        assertTrue(saved.isCached("key"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("key").status);

        // LOAD_CACHE reads the same file back into the service, which answers LOADED with the
        // filename and still holds the key.
        start("LOAD_CACHE", "FILENAME", "switch.json");
        Host.runStartedServices();
        assertEquals("switch.json", Host.find(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("key"));
    }

    @Test
    public void loadingAMissingCacheFileGivesError() throws Exception {
        // A file that does not exist must give ERROR and never LOADED.
        start("LOAD_CACHE", "FILENAME", "missing.json");
        Host.runStartedServices();
        assertNotNull(Host.find(broadcasts, BROADCAST + "ERROR"));
        assertTrue(Host.find(broadcasts, BROADCAST + "LOADED") == null);
    }

    @Test
    public void mergeFoldsAnotherCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        // current.json becomes the service's map and holds "mine", while other.json is written on
        // its own with "theirs"; the merge must bring both into the current map.
        service.switchCacheFile("current.json", false);
        Host.runStartedServices();
        service.setItemKeep("mine", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("theirs", true);
        other.write(app, "other.json");

        // The intent names AudioCacheLoader directly, so runStartedServices finds it in the
        // application's queue of started services.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        Host.runStartedServices();
        // Polls for up to five seconds until other.json is gone before checking the result.
        Host.idleUntil(() -> !app.getFileStreamPath("other.json").exists());
        assertTrue(service.isCached("mine"));
        assertTrue(service.isCached("theirs"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        // The merge leaves a notfound_ flag for the file in the service's preferences; with that
        // flag set, merging a newly written other.json is expected to give FILE_NOT_FOUND even
        // though the file exists again.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.json", false));

        other.write(app, "other.json");
        app.startService(merge);
        Host.runStartedServices();
        assertNotNull(Host.find(broadcasts, "com.brimevio.turkiat1.sgt.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String uri = url("/song.mp3");
        // The download is queued while owner.json is current, and the map is switched to
        // elsewhere.json before the started services run, so the result has to reach owner.json
        // through AudioCacheUpdater.
        service.switchCacheFile("owner.json", false);
        Host.runStartedServices();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.enqueueDownload(uri, false, true, autoplay);
        service.switchCacheFile("elsewhere.json", false);
        Host.runStartedServices();

        // The updater's SAVED broadcast carries the key and the path it stored, and the path must
        // match what owner.json holds.
        Intent updated = Host.find(broadcasts, "com.brimevio.turkiat1.sgt.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(uri, updated.getStringExtra(EXTRA + "KEY"));
        AudioCacheMap owner = readCacheFile("owner.json");
        assertTrue(owner.isCached(uri));
        assertEquals(updated.getStringExtra(EXTRA + "PATH"), owner.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, owner.getItem(uri).status);
        assertEquals(uri, Host.find(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The current map, now elsewhere.json, must not have gained the item.
        assertFalse(service.isCached(uri));
    }

    @Test
    public void binderCallsWorkOnTheCurrentMapAndBroadcastStatusChanges() throws Exception {
        // The bound service is used only through the AudioCacheApi interface.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertFalse(api.hasItem("key"));
        // The status QUEUED comes with progress 40; progress 50 then comes alone, so the item
        // keeps QUEUED, takes 50, and the status change is broadcast with the status name as a
        // string.
        api.setItemProgressWithStatus("key", 40, CacheItem.Status.QUEUED);
        api.setItemProgress("key", 50);
        api.setItemKeep("key", true);
        Host.runStartedServices();

        Intent change = Host.find(broadcasts, BROADCAST + "STATUS_CHANGE");
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        CacheItem item = api.getCacheItem("key");
        assertEquals(50, item.progress);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(api.isCached("key"));
        assertTrue(api.getCacheDirectory().endsWith("audio_cache"));
    }

    @Test
    public void oneItemMoreThanTheSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        // A real temporary file is set as the path of "second", so the eviction shows up as that
        // file being deleted.
        File file = File.createTempFile("second", ".mp3");
        service.setItemKeep("first", true);
        service.cacheMap.setPath("second", file.getPath());
        // Reading "first" marks it as used, which leaves "second" as the least recently used
        // entry.
        service.isCached("first");
        // With default size N, the entries first, second and key2 through key(N-1) make N items,
        // which fill the cache and delete nothing.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemKeep("key" + i, true);
        }
        Host.runStartedServices();
        assertTrue(Host.find(broadcasts, BROADCAST + "DELETED") == null);

        // This makes N+1 items, so "second", the least recently used, is dropped and its file is
        // deleted, while "first" stays.
        service.setItemKeep("one more", true);
        Host.runStartedServices();
        Intent deleted = Host.find(broadcasts, BROADCAST + "DELETED");
        assertEquals("second", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(service.hasItem("first"));
    }
}
