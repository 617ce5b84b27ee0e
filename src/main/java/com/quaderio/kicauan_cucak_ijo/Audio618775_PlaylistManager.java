/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding a loaded
 * playlist with track details read from four string-array resources, and saving it back to a file.
 * Each request arrives as an Intent whose action picks a branch in onHandleIntent. Results go out
 * as local broadcasts and, for loads and expansions, to AudioService. The last loaded or expanded
 * playlist is kept in a static field that expand and save requests then work on, so a load or
 * setLoadedPlaylist must come first. Progress is kept as a PlaylistStatus both in a field and in
 * SharedPreferences, which the static query methods read, while a cancel request is caught on the
 * main thread and marks the open file and expander so the worker stops early.
 */
package com.quaderio.kicauan_cucak_ijo;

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
 * Handles background actions relating to playlists -- loading, expanding
 * (filling in details of each track in a playlist from string-array
 * resources), and saving them.
 */
public class Audio618775_PlaylistManager extends IntentService {

    /**
     * Current step of the service; written by the worker thread in setStatus and read on the main
     * thread in onDestroy, hence volatile. broadcastError copies its name into each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark the file
     * cancelled from the main thread while the worker is opening or reading it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the running expand request, shared with the main thread for cancellation in the
     * same way as playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread when a cancel request arrives; the worker checks it after a load
     * returns and before an expansion reads any resources.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast this service sends goes through it, so results stay
     * within the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance: set by a successful load or expansion, or by
     * setLoadedPlaylist, and read as the input to expand and save requests.
     */
    private static Playlist loadedPlaylist;

    /* SharedPreferences key of the status */
    private static final String STATUS_SUFFIX = "STATUS";

    /**
     * Name of the private preferences file that holds the persisted status under the single
     * STATUS_SUFFIX key.
     */
    private static final String PREFS_NAME =
            "com.quaderio.kicauan_cucak_ijo.Audio618775.PlaylistManager";

    protected static final String ACTION_PREFIX = "com.quaderio.kicauan_cucak_ijo.Audio618775.PlaylistManager.";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys can't be built
     * from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.quaderio.kicauan_cucak_ijo.PlaylistManager.";

    /**
     * BROADCAST_ names are actions this service sends, ACTION_ names are actions it accepts, and
     * EXTRA_ names are keys carried by both.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_NOT_LOADED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            // Expand a playlist to include each track's details.
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            /* Maximum age in milliseconds of a playlist file before it is
               treated as stale.  A value of 0 or less disables the check. */
            EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
                    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Create an Intent for loading a playlist file.
     *
     * @param filename Playlist file to load
     *
     * @return Intent targeting the PlaylistManager service.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit class makes the intent start this service, and the action selects the load
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio618775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /* A max age of 0 disables the age check. */
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @param filename Filename of the file from which to load the playlist.
     * @param maxAgeMilliseconds Maximum age in milliseconds allowed for the
     *                           file; 0 or less disables the check.
     * @return Playlist loaded from file, or null if file could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Assigned to the field so a cancel on the main thread can reach the file while it is
        // being opened and read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Sampled before open(), so the age is measured against the moment loading began.
            long currentTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A failed open records ERROR_LOADING here; a cancelled open leaves the status at
            // LOADING and the caller turns it into CANCELLED_LOADING.
            if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return null;
            }
            long modTime = playlistFile.modifiedTime;
            // Example: with a limit of 86,400,000 (one day) and a file modified 90,000,000 ms ago,
            // the age exceeds the limit and the file is STALE; a negative age, from a modification
            // time in the future, is also STALE.
            long age = currentTime - modTime;
            if (maxAgeMilliseconds > 0
                    && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                // FRESH is set and AudioService told only after readPlaylist returns; an
                // IOException from the read skips both and lands in the catch below.
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            }
        } catch(FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException so a missing file
            // gets its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null unless the read succeeded; apart from a cancelled open, the status field records
        // why.
        return playlist;
    }

    // Reads the last status saved in the SharedPreferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Lets callers read the status without a reference to the running service; UNKNOWN is
        // returned when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_SUFFIX)) {
            // The stored text is an enum name written by writeStatus, so valueOf maps it back; a
            // name not in PlaylistStatus would make valueOf throw.
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_SUFFIX,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will use, without
     * loading a file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING and an error
        // broadcast before any file object is created.
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field like a loading file, but onDestroy leaves it alone while the status
        // is SAVING so the write can finish.
        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            // SAVED and the saved broadcast follow only a write that returned without an
            // IOException.
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together so the static queries and the running service
     * agree; callers set the status before calling broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_SUFFIX, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the next
     * step runs; the key is used whole, and setStatus passes STATUS_SUFFIX.
     */
    private void writeStatus(String prefsKeyPrefix, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = prefsKeyPrefix;
                String value = status.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, which tells receivers the kind of failure;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Returns the playlist last loaded or expanded.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the other two checks below, this uses the persisted status, so it reports the last
     * recorded step to code that holds only a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isLoadingOrExpanding =
                status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isSavingOrExpanding =
                status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    public Audio618775_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio618775_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method calls
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each start request arrives, whereas onHandleIntent runs
        // requests one at a time on the worker; handling cancel here lets it take effect while an
        // earlier request is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marking the file and the expander cancelled lets a load or expansion already
                    // under way notice and stop early.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still passed on and queued, so cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a file still opening or reading is
        // marked cancelled.
        if (status == PlaylistStatus.SAVING) {
            /* Don't abort saving.  Let it complete. */
        } else {
            if (playlistFile != null
                    && (playlistFile.isOpening() || playlistFile.isReading())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // An expander still reading or building is cancelled whatever the status is.
        if (expander != null
                && (expander.isReading() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds, used only when the intent has no age extra; intents
                // from newLoadIntent carry 0, which turns the age check off.
                final long defaultAge = 24 * 60 * 60 * 1000;
                final long maxAge =
                        intent.
                                getLongExtra(
                                        EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                                        defaultAge);

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a load cancelled at any point is
                // reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later expand and save
                        // requests.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a stale, missing, failed or unreadable file; the status extra
                    // tells receivers which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist already held; without one it fails with
                // ERROR_EXPANDING and an error broadcast.
                Playlist plistToExpand = loadedPlaylist;
                String playlistId = "";
                Resources resources = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypesStr = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
                        trackTypesResId = 0;
                String filename = null;

                if (plistToExpand != null) {
                    playlistId = plistToExpand.id;
                    // Each resource id falls back to 0 when its extra is absent; all four string
                    // arrays are looked up below, so the request has to carry all four ids.
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                    titlesResId);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    descriptionsResId);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    trackTypesResId);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a missing filename gives null, and !"".equals(null) is true, so
                    // with the save flag set savePlaylist is still called and ends in
                    // ERROR_SAVING; only an empty filename turns the save off.
                    saveAfterExpanding =
                            !"".equals(filename)
                                    && intent
                                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plistToExpand.id);
                    return;
                } else if (plistToExpand != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(
                                        plistToExpand.id,
                                        plistToExpand.name);
                        if (expander != null) {
                            files =
                                    resources.getStringArray(filesResId);
                            titles =
                                    resources.getStringArray(titlesResId);
                            descriptions =
                                    resources.
                                            getStringArray(descriptionsResId);
                            trackTypesStr =
                                    resources.getStringArray(trackTypesResId);
                            // Copy the playlist's settings to the expander.
                            expander.currentTrack = plistToExpand.currentTrack;
                            expander.repeatMode = plistToExpand.repeatMode;
                            expander.shuffleMode = plistToExpand.shuffleMode;
                            expander.position = plistToExpand.position;
                            // build() yields the expanded playlist; a null result leads to
                            // ERROR_EXPANDING below.
                            expandedPlaylist =
                                    expander.
                                            addTracks(files, titles, descriptions,
                                                    trackTypesStr).build();
                        }
                    }
                }

                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
                // playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before the broadcast goes out and before
                    // any save.
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save writes
                        // the expanded form.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.
                                putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after EXPANDED is broadcast, so the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist loadedPlaylist holds, under the filename from the
                // intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
