/*
 * Drives the playlist manager service with load, expand, save and cancel intents, and checks the
 * Status it stores in shared preferences, the last broadcast it sends and the current playlist it
 * shares with AudioService. Most tests go through run, which starts the intent, lets Host run it
 * and every service it starts to the end, and then reads back the stored status. The cancel test
 * instead drives service controllers and worker loopers by hand, so that a cancel can arrive while
 * a load is running or while an expansion is still queued.
 */
package com.brimevio.turkiat1.sgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static, so it is reset before each test; otherwise one test's
        // playlist would carry into the next.
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = Host.recordBroadcasts();
    }

    /**
     * One track, a.mp3 titled A with type music; the descriptions array is empty, and a playlist
     * loaded back from it has an empty description.
     */
    private static Playlist builtIn(String id) {
        return new Playlist.PlaylistExpander(id, "Built in")
                .addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[0], new String[]{"music"})
                .build();
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host resolve the service class from the intent it finds in
        // the started-service queue.
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Expands from the app's built-in resource arrays into expanded.json and asks for a save
     * afterwards.
     */
    private Intent expandIntent() {
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Returns the status the manager left in its preferences once every started service has
     * finished.
     */
    private Status run(Intent intent) throws Exception {
        app.startService(intent);
        Host.runStartedServices();
        return Audioplayer_1614072167_e63a50a8b8_PlaylistManager.readStatus(app);
    }

    /**
     * The most recent broadcast, which tells how the last request ended.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void loadIntentReadsASavedPlaylist() throws Exception {
        // saved.json is written directly with PlaylistLoader, so the load is tested on a file the
        // manager did not write.
        new Playlist.PlaylistLoader(builtIn("saved")).save(app, "saved.json");

        assertEquals(Status.FRESH, run(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.createLoadIntent(app, "saved.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("saved", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist();
        assertEquals("Built in", loaded.name);
        assertEquals("A", loaded.content.get(0).title);
        assertEquals("", loaded.content.get(0).description);
        assertEquals("music", loaded.content.get(0).type);
        // AudioService hands out the very same playlist object.
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void loadErrors() throws Exception {
        Intent missing = intent("LOAD", "missing.json");
        // A missing file gives NOT_FOUND and PLAYLIST_NOT_LOADED, with the status name as an
        // extra.
        assertEquals(Status.NOT_FOUND, run(missing));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(builtIn("old")).save(app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given next, so the
        // load gives STALE.
        Thread.sleep(20);
        assertEquals(Status.STALE, run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());

        try (OutputStream out = app.openFileOutput("garbage.json", 0)) {
            out.write("not json".getBytes());
        }
        // Text that is not JSON gives ERROR_LOADING.
        assertEquals(Status.ERROR_LOADING, run(intent("LOAD", "garbage.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());

        // An empty filename also gives ERROR_LOADING, but it is reported through the general ERROR
        // broadcast; none of these loads sets a current playlist.
        assertEquals(Status.ERROR_LOADING, run(intent("LOAD", "")));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertNull(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandIntentAddsTheBuiltInTracksAndSaves() throws Exception {
        Playlist first = builtIn("first");
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(first);

        // With a one-track playlist current, expand-and-save ends in SAVED; the first broadcast is
        // PLAYLIST_EXPANDED for that playlist and the last is PLAYLIST_SAVED.
        assertEquals(Status.SAVED, run(expandIntent()));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("first", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        Playlist expanded = Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist();
        // Three tracks: the one from builtIn followed by the two built-in tracks, the last of them
        // titled Evening.
        assertEquals(3, expanded.content.size());
        assertEquals("Evening", expanded.content.get(2).title);
        // The original object still has one track, so expansion produced a new playlist instead of
        // changing the current one.
        assertEquals(1, first.content.size());
        assertSame(expanded, AudioService.getPlaylist());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        // Loading expanded.json afresh gives the same three tracks, so the save wrote the expanded
        // list.
        assertEquals(3, new Playlist(loader, app).content.size());

        // With only the files array and no save, expanding stops at EXPANDED; the two files are
        // added again, 3 + 2 = 5, and the added tracks have empty titles.
        assertEquals(Status.EXPANDED, run(intent("EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)));
        assertEquals(5, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist().content.size());
        assertEquals("", Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist().content.get(4).title);
    }

    @Test
    public void saveIntentWritesTheCurrentPlaylist() throws Exception {
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(builtIn("current"));

        // Saving and then loading current.json brings back the playlist with id current.
        assertEquals(Status.SAVED, run(intent("SAVE", "current.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("current.json", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(Status.FRESH, run(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.createLoadIntent(app, "current.json")));
        assertEquals("current", Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAndSaveWithNothingLoadedGiveErrors() throws Exception {
        // With no current playlist, expanding gives ERROR_EXPANDING and saving gives ERROR_SAVING,
        // both through ERROR, and no file is written.
        assertEquals(Status.ERROR_EXPANDING, run(expandIntent()));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());

        assertEquals(Status.ERROR_SAVING, run(intent("SAVE", "nothing.json")));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void cancelStopsARunningLoadAndAQueuedExpansion() throws Exception {
        // A named pipe makes the load block on reading until the test writes to it, so the cancel
        // arrives while the loader is RUNNING; this needs the mkfifo command on the machine
        // running the tests.
        File pipe = app.getFileStreamPath("running.json");
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<Audioplayer_1614072167_e63a50a8b8_PlaylistManager> loading = startManager(
                Audioplayer_1614072167_e63a50a8b8_PlaylistManager.createLoadIntent(app, "running.json"));
        // Polls for up to five seconds until the loader reports RUNNING.
        for (int i = 0; i < 500 && !isLoaderRunning(loading.get()); i++) {
            Thread.sleep(10);
        }
        // The cancel arrives as a second start command, id 2, on the same service instance.
        loading.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        // Writing one byte and closing the pipe lets the blocked read finish, so the load can end
        // and report the cancel.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write('{');
        }
        finish(loading);
        // The load ends as CANCELLED_LOADING, reported through ERROR, and sets no playlist.
        assertEquals(Status.CANCELLED_LOADING, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.readStatus(app));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertNull(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(builtIn("queued"));
        ServiceController<Audioplayer_1614072167_e63a50a8b8_PlaylistManager> expanding =
                Robolectric.buildService(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.class).create();
        // Pausing the worker looper keeps the expand request queued, so the cancel comes in before
        // it starts.
        shadowOf(worker(expanding)).pause();
        expanding.withIntent(expandIntent()).startCommand(0, 1);
        expanding.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        shadowOf(worker(expanding)).unPause();
        finish(expanding);
        assertEquals(Status.CANCELLED_EXPANDING, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        // The current playlist keeps its single track, so the cancelled expansion was not applied.
        assertEquals(1, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.getCurrentPlaylist().content.size());
    }

    private ServiceController<Audioplayer_1614072167_e63a50a8b8_PlaylistManager> startManager(Intent intent) {
        return Robolectric.buildService(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.class).create()
                .withIntent(intent).startCommand(0, 1);
    }

    private static boolean isLoaderRunning(Audioplayer_1614072167_e63a50a8b8_PlaylistManager manager) {
        // A private field read by reflection; null means no load has begun.
        Playlist.PlaylistLoader loader = ReflectionHelpers.getField(manager, "playlistLoader");
        return loader != null && loader.state == Playlist.PlaylistLoader.LoadState.RUNNING;
    }

    private static Looper worker(ServiceController<?> controller) {
        // The service's worker looper, taken from the same mServiceLooper field that Host uses.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    /**
     * Runs what is queued on the worker, delivers the resulting broadcasts on the main looper,
     * then destroys the service.
     */
    private static void finish(ServiceController<?> controller) {
        shadowOf(worker(controller)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void statusIsReadBackByOtherComponents() throws Exception {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(Status.UNKNOWN, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.readStatus(app));
        Audioplayer_1614072167_e63a50a8b8_PlaylistManager.setCurrentPlaylist(builtIn("status"));
        run(intent("SAVE", "status.json"));
        assertFalse(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1614072167_e63a50a8b8_PlaylistManager.isLoadingOrExpanding(app));

        String[] running = {"LOADING", "SAVING", "EXPANDING"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the stored
        // status: LOADING counts only as loading, SAVING only as saving, and EXPANDING as all
        // three.
        boolean[][] expected = {{false, true, false}, {false, false, true}, {true, true, true}};
        for (int i = 0; i < running.length; i++) {
            // The status is written by name under the STATUS key in the manager's preferences,
            // where the static readers look for it.
            app.getSharedPreferences("com.brimevio.turkiat1.sgt.Audioplayer_1614072167_e63a50a8b8.PlaylistManager", 0)
                    .edit().putString("STATUS", running[i]).commit();
            assertEquals(expected[i][0], Audioplayer_1614072167_e63a50a8b8_PlaylistManager.isExpanding(app));
            assertEquals(expected[i][1], Audioplayer_1614072167_e63a50a8b8_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expected[i][2], Audioplayer_1614072167_e63a50a8b8_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
