package com.brimevio.turkiat1.sgt;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading and expanding requests in a background thread.
 * <p>
 * Loaded / expanded playlists are saved in {@link Audioplayer_1614072167_e63a50a8b8_PlaylistManager#currentPlaylist}.
 * After loading / expanding is complete, a broadcast is issued with the status and the playlist's ID (not the playlist itself).
 * Users should retrieve {@link Audioplayer_1614072167_e63a50a8b8_PlaylistManager#currentPlaylist} after receiving the broadcast.
 */
public class Audioplayer_1614072167_e63a50a8b8_PlaylistManager extends IntentService {

    /**
     * The prefix string of all intent and broadcast actions of this service.
     */
    private static final String ACTION_PREFIX = "com.brimevio.turkiat1.sgt.Audioplayer_1614072167_e63a50a8b8.PlaylistManager.";

    /**
     * Intent action for loading a playlist file.
     * Requires the following extras:
     * {@link #EXTRA_FILENAME}, {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent action for expanding the currently-loaded playlist.
     * Optional extras:
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
     * {@link #EXTRA_SAVE_AFTER_EXPANDING}, {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Intent action for saving the currently-loaded playlist to file.
     * Optional extras:
     * {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action for cancelling a playlist load/expand request.
     * Does not need any extras.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast action for signaling successful completion of playlist loading.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Local broadcast action for signaling unsuccessful completion of playlist loading.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Local broadcast action for signaling successful completion of playlist expanding.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Local broadcast action for signaling successful completion of playlist saving.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Local broadcast action for signaling an unsuccessful or cancelled playlist operation.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brimevio.turkiat1.sgt.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default maximum playlist age (one day) when a load request gives none.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * The name of the shared-preferences file.
     */
    private static final String SHARED_PREFS_FILENAME = "com.brimevio.turkiat1.sgt.Audioplayer_1614072167_e63a50a8b8.PlaylistManager";

    /**
     * A string key for saving the current playlist's status in shared preferences.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The currently loaded or currently-expanded playlist.
     * It is the responsibility of the user to utilize this playlist as soon as he finds out one of them has successfully loaded.
     * Since only one playlist at a time can be loaded / expanded,
     * this object will be replaced as soon as a new load or expand request arrives and completes successfully.
     * Note that {@link Audioplayer_1614072167_e63a50a8b8_PlaylistManager#currentPlaylist} is also static, allowing it be passed between instances of this class.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The status of the currently loaded / expanded playlist.
     */
    private volatile Status status = Status.UNKNOWN;
    /**
     * The playlist-loading object.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * The playlist-expanding object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Local broadcast manager for sending notifications to the UI activity.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Indicates that playlist loading/expanding has been cancelled. This is used to prevent using / saving playlists once they have been cancelled.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1614072167_e63a50a8b8_PlaylistManager() {
        super("Audioplayer_1614072167_e63a50a8b8_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614072167_e63a50a8b8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age means any saved playlist is accepted, so loads started through this intent
        // never come back STALE; the one-day default applies only when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist data from a file.
     *
     * @param filename      Name of a file in internal storage.
     * @param maxAgeMillisecs Maximum age of the playlist data (how long ago it was saved), given in milliseconds.
     * Any saved playlist data that is older than this will be ignored and a null playlist will be generated instead.
     * Set to 0 (or a negative number) to accept a playlist with any age.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long t0 = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Check how old the data is:
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long playlistAge = t0 - playlistLoader.timestamp;
                    // A negative age, meaning the saved timestamp is later than the load start,
                    // counts as too old whenever a limit is set. For example, with t0 = 1000,
                    // timestamp = 400 and a limit of 500, the age is 600 and the playlist is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
                        // Data loaded successfully and is still new enough (or there is no age limit):
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(Status.FRESH);
                    } else {
                        // Data loaded successfully but is too old:
                        setStatus(Status.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // File not found! (which means that this is the first time we run or the file has been removed):
                setStatus(Status.NOT_FOUND);
            } catch (IOException e) {
                // Other error:
                e.printStackTrace();
                setStatus(Status.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager from shared preferences.
     *
     * @return Status of the playlist manager.
     * In case of failure, {@link Status#UNKNOWN} will be returned.
     */
    static Status readStatus(ContextWrapper contextWrapper) {
        Status status = Status.UNKNOWN;
        // The status is read back from shared preferences rather than from the volatile field, so
        // callers outside this service instance can query it.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // valueOf throws if the stored text names no Status constant, so renaming a constant
            // breaks reading statuses saved under the old name.
            status = Status.valueOf(sharedPreferences.getString(KEY_STATUS, Status.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == Status.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        Status status = readStatus(contextWrapper);
        return  status == Status.LOADING || status == Status.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        Status status = readStatus(contextWrapper);
        return status == Status.SAVING || status == Status.EXPANDING;
    }

    /**
     * Saves a given playlist to a file.
     *
     * @param playlist Playlist object.
     * @param filename Name of a file in internal storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename skips the save and goes straight to ERROR_SAVING,
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(Status.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(Status.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(Status.ERROR_SAVING);
        // Send a broadcast to the relevant activity, notifying it that an error has occurred:
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use local broadcasts to communicate with the relevant activity:
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If this service is being killed while a slow loading task is still running, we need to force it to stop:
        if (status != Status.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // LOAD action:
                setStatus(Status.LOADING);
                // Handle this action:
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is absent; createLoadIntent always puts
                // 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    // No filename specified!
                    setStatus(Status.ERROR_LOADING);
                    // Send a broadcast to the relevant activity, notifying it that an error has occurred:
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading finishes, so a playlist that loaded in
                // full is still discarded and reported as an error if a cancel arrived meanwhile.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(Status.CANCELLED_LOADING);
                    // Send a broadcast to the relevant activity, notifying it that an error has occurred:
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The audio service is told about the playlist once it is known not to be
                    // cancelled, before the loaded broadcast is sent and before currentPlaylist is
                    // replaced in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND action:
                setStatus(Status.EXPANDING);
                Playlist newPlaylist = null;
                // This local copy shadows the static field. The expansion works from a snapshot
                // even though broadcastPlaylistExpanded later replaces the static field.
                Playlist currentPlaylist = Audioplayer_1614072167_e63a50a8b8_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Handle this action:
                    String currentPlaylistId = currentPlaylist.id;
                    // A missing resource extra defaults to ID 0, which stands for an empty array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saving can be requested without a
                    // name; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        // Expand the playlist data:
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = filesResId != 0 ? res.getStringArray(filesResId) : new String[0];
                                    String[] titles = titlesResId != 0 ? res.getStringArray(titlesResId) : new String[0];
                                    String[] descriptions = descriptionsResId != 0 ? res.getStringArray(descriptionsResId) : new String[0];
                                    String[] trackTypes = trackTypesResId != 0 ? res.getStringArray(trackTypesResId) : new String[0];
                                    // These fields are shared with the current playlist rather
                                    // than rebuilt, so the new playlist starts from the existing
                                    // content.
                                    playlistExpander.content = currentPlaylist.content;
                                    playlistExpander.properties = currentPlaylist.properties;
                                    playlistExpander.metadata = currentPlaylist.metadata;
                                    playlistExpander.extras = currentPlaylist.extras;
                                    newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(Status.CANCELLED_EXPANDING);
                        // Send a broadcast to the relevant activity, notifying it that an error has occurred:
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(Status.EXPANDED);
                        // The audio service, the broadcast and currentPlaylist all receive the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            // Saving runs only after the expanded broadcast, so listeners may see
                            // EXPANDED and then SAVING or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(Status.ERROR_EXPANDING);
                        // Send a broadcast to the relevant activity, notifying it that an error has occurred:
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand:
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE action:
                setStatus(Status.SAVING);
                // savePlaylist sets SAVING again, and reports an error if no playlist has been
                // loaded yet.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL action:
                // This case is handled by onStartCommand(), not here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread while
            // onHandleIntent is busy on the worker thread; a queued cancel intent would only reach
            // onHandleIntent after the work had finished.
            if (ACTION_CANCEL.equals(action)) {
                // CANCEL action:
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf also triggers onDestroy, which repeats the cancellation for any loader
                // or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast to the relevant activity, notifying it that an error has occurred:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Send a broadcast to the relevant activity, notifying it that the playlist has been loaded:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist must be set before the broadcast goes out, because receivers read it as
        // soon as they get the ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Send a broadcast to the relevant activity, notifying it that the playlist could not be loaded:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Send a broadcast to the relevant activity, notifying it that the playlist has been expanded:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send a broadcast to the relevant activity, notifying it that the playlist has been saved to a file:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, Status value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            if (sharedPreferencesEdit != null) {
                // commit writes synchronously, so the status is on disk before any following
                // broadcast lets other components call readStatus.
                sharedPreferencesEdit.putString(key, value.name()).commit();
            }
        }
    }

    private void setStatus(Status status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
}
