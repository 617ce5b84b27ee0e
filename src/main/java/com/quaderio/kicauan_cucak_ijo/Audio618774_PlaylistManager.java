/*
 * An IntentService that loads a playlist file, fills in the current playlist with tracks taken
 * from string-array resources, and saves a playlist to a file, handling one queued request at a
 * time on its worker thread. Each step records a PlaylistStatus in the volatile status field and
 * in private SharedPreferences, so other components can poll it through getStatus and the is...
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist sits in a static field that outlives the service instance, so
 * EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist stored there. A
 * CANCEL request is handled in onStartCommand, which flags the loader and expander as cancelled
 * and stops the service.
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

public class Audio618774_PlaylistManager extends IntentService
{

    static final String ACTION_LOAD =
        "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND =
        "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE =
        "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL =
        "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.CANCEL";

    /**
     * The four action strings also begin with this prefix, though they spell it out in full;
     * getActionPrefix hands it to callers.
     */
    static final String ACTION_PREFIX =
        "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from the actions, so receivers must match them by constant
     * and not by prefix.
     */
    static final String EXTRA_PREFIX = "com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * A value of zero or below turns off the age check in loadPlaylist; when the extra is absent,
     * LOAD uses one day (86400000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String PREFS_NAME = "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager";

    /**
     * The status is stored under this key as the enum constant's name, and getStatus turns it back
     * with valueOf.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * Set only by a CANCEL request and never reset within one service instance; LOAD and EXPAND
     * check it.
     */
    private volatile boolean cancelled;

    /**
     * Shared by load and save, and replaced on each of them; it is volatile because onStartCommand
     * and onDestroy change its state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static and not volatile: it lasts across service instances and is read and replaced by the
     * static accessors as well as by the worker thread.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor
     */
    public Audio618774_PlaylistManager()
    {
        super("Audio618774_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only an open or read during a load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isOpening() || loader.isReading()))
            {
                // Cancel the load or save
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isReading() || expander.isBuilding()))
        {
            // Cancel the expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent can be null when the system restarts the service, and there is no work to do
        // in that case.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours.
            final long maxAgeMillisecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loadPlaylist returns and takes priority over the
            // result, so a playlist that was read is dropped and currentPlaylist is left
            // unchanged.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            // A null playlist means loadPlaylist has already set STALE, NOT_FOUND or
            // ERROR_LOADING, and that status is sent in EXTRA_STATUS.
            if (playlist != null)
            {
                if (playlist != null)
                {
                    final Intent onSuccess = new Intent();
                    onSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                    onSuccess.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;

                    onSuccess.putExtra(EXTRA_FILENAME, filename);
                    onSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(onSuccess);
                }
            }
            else
            {
                final Intent onFailure = new Intent();
                onFailure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                onFailure.addCategory(Intent.CATEGORY_DEFAULT);

                onFailure.putExtra(EXTRA_STATUS, status.name());
                onFailure.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(onFailure);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is copied into a local first, so a setCurrentPlaylist call during
            // expansion cannot change which playlist gets expanded.
            final Playlist collapsed = currentPlaylist;
            if (collapsed == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            final String playlistId = collapsed.id;

            // Missing extras default to 0, which is not a valid resource id, so getStringArray
            // below would throw for it; callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false; with the flag
            // set, savePlaylist then rejects it and sets ERROR_SAVING.
            boolean saveAfterExpanding =
                !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, collapsed.id);
                return;
            }
            else if (collapsed != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The new expander takes the collapsed playlist's id and name, and its four
                    // source fields are copied over before tracks are added.
                    expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.name);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.fileSource = collapsed.fileSource;
                        expander.titleSource = collapsed.titleSource;
                        expander.descriptionSource = collapsed.descriptionSource;
                        expander.typeSource = collapsed.typeSource;

                        // The four arrays are passed side by side to addTracks, and build turns
                        // the result into the expanded playlist.
                        playlist =
                            expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
            }

            // Cancellation is checked after build returns; the id captured before expansion is
            // sent with the error.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the collapsed playlist, not the expanded one.
                AudioService.notifyPlaylistExpanded(collapsed);

                if (playlist != null)
                {
                    final Intent onSuccess = new Intent();
                    onSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    onSuccess.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    onSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(onSuccess);
                }

                // The save runs on the same worker thread after the expanded broadcast, so the
                // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }

                return;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds at that moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            final Playlist collapsed = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(collapsed, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the CANCEL request arrives, before any queued
        // work, so the worker thread sees the flags while it is still busy. The intent is still
        // passed to super and queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null) expander.cancel();

            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // The new loader is stored in the shared field rather than a local, so onStartCommand and
        // onDestroy can reach it and cancel it.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                Playlist playlist = null;

                // The start time is taken before open, so the age is measured from when the load
                // began.
                final long loadStartTime = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled())
                {
                    if (loader.hasFailed())
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else
                    {
                        // For example, a start of 100000 and a modifiedTime of 40000 give an age
                        // of 60000, which is within the one-day default, so the file is read. A
                        // negative age, meaning a file modified after the load began, counts as
                        // stale.
                        final long playlistAge = loadStartTime - loader.modifiedTime;

                        if (maxAgeMillisecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                        {
                            setStatus(PlaylistStatus.STALE);
                            // Returns null here, because playlist has not been read yet.
                            return playlist;
                        }

                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // The playlist and filename must be present and the filename must not be empty; otherwise
        // an error broadcast goes out with no file written.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save replaces the shared loader too; because status is SAVING, onDestroy will not
        // cancel this write.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;

        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The status is updated in memory and in preferences on every change, so local code and
     * pollers from other components stay in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void sendPlaylistSaved(String filename)
    {
        final Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);

        saved.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String preference, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(preference, value.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId)
    {
        final Intent onError = new Intent();
        onError.setAction(BROADCAST_ERROR);
        onError.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell apart the reasons for an error, for example
        // CANCELLED_LOADING and ERROR_LOADING.
        onError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            onError.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            onError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(onError);
    }


    public static String getActionPrefix()
    {
        return Audio618774_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check, so any existing file is read no matter how old
     * it is.
     */
    static Intent buildLoadIntent(Context appContext, String filename)
    {
        final Intent loadIntent = new Intent(Audio618774_PlaylistManager.ACTION_LOAD, null, appContext, Audio618774_PlaylistManager.class);
        loadIntent.putExtra(Audio618774_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio618774_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads preferences on every call, so the answer shows the last committed status, even from a
     * service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

}
