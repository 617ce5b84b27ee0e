/*
 * Drives the two screens' playlist managers through Phone and checks the broadcasts they send, in
 * order, for first start, reload, stale file, load errors, cancel and the second screen. Every
 * broadcast either manager sends lands in heard as its last action word plus any status, and
 * assertHeard compares only the leading entries. send starts one manager intent and lets Phone run
 * until the app is quiet, while phone.launch starts the Audio618774 screen, whose start loads or
 * expands and saves the playlist.
 */
package com.quaderio.kicauan_cucak_ijo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.";
    private static final String FILE = "Audio618774_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final Class<?>[] MANAGERS =
            {Audio618774_PlaylistManager.class, Audio618775_PlaylistManager.class};

    /**
     * Initialized before the block below, since field and instance initializers run in textual
     * order. The Phone constructor resets the LocalBroadcastManager, so the receivers must come
     * after it.
     */
    private final Phone phone = new Phone();
    /** The managers' broadcasts in order: their last word, then the status they carry. */
    private final List<String> heard = new ArrayList<String>();

    {
        listen(Audio618774_PlaylistManager.getActionPrefix());
        listen(Audio618775_PlaylistManager.getActionPrefix());
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws IOException {
        phone.launch(Audio618774.class);
        assertHeard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.open(phone.app, FILE);
        // Reads back the file the first start saved to show it holds the expanded tracks.
        assertEquals("Kicau Sore", saved.readPlaylist(phone.app).getItem(2).title);
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        runOnce();
        assertEquals(4, shownTracks());
        assertHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
    }

    @Test
    public void aPlaylistOlderThanADayIsRebuilt() {
        File file = phone.app.getFileStreamPath(FILE);
        phone.launch(Audio618774.class).pause().stop().destroy();
        phone.settle();
        // Two days back puts the file past the one-day age that makes it STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        heard.clear();
        assertEquals(4, shownTracks());
        assertHeard("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The rebuild wrote the file again within the last day.
        assertTrue(file.lastModified() > System.currentTimeMillis() - DAY);
    }

    @Test
    public void anEmptyFilenameABrokenFileOrOneThatCantBeOpenedIsALoadingError() throws IOException {
        FileOutputStream out = phone.app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Cut-off JSON that cannot be parsed.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        // A directory under the file's name, so opening it as a file fails.
        assertTrue(phone.app.getFileStreamPath("folder.json").mkdir());
        for (Class<?> manager : MANAGERS) {
            heard.clear();
            // An empty name gives an ERROR broadcast, while the other two give
            // PLAYLIST_NOT_LOADED, each with ERROR_LOADING.
            send(manager, "action.LOAD", "");
            send(manager, "action.LOAD", "broken.json");
            send(manager, "action.LOAD", "folder.json");
            assertHeard("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING");
        }
    }

    @Test
    public void cancelCancelsTheLoad() {
        runOnce();
        for (Class<?> manager : MANAGERS) {
            heard.clear();
            // Not settled on its own, so the cancel is queued ahead of the load and both are
            // delivered in one settle; the load then ends as cancelled.
            phone.app.startService(intent(manager, "action.CANCEL", null));
            send(manager, "action.LOAD", FILE);
            assertHeard("ERROR CANCELLED_LOADING");
        }
    }

    @Test
    public void secondScreenManagerExpandsSavesAndLoadsAlike() {
        String file = "Audio618775_playlist.json";
        // No file exists yet, so this load reports NOT_FOUND.
        send(Audio618775_PlaylistManager.class, "action.LOAD", file);
        // A playlist is set as loaded for the expand and cleared after it, so the second LOAD must
        // fill it from the saved file.
        Audio618775_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander("Audio618775", "Audio618775/playlist_0").build());
        phone.app.startService(intent(Audio618775_PlaylistManager.class, "action.EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618775_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618775_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618775_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618775_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        phone.settle();
        Audio618775_PlaylistManager.setLoadedPlaylist(null);
        send(Audio618775_PlaylistManager.class, "action.LOAD", file);
        assertHeard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED");
        Playlist loaded = Audio618775_PlaylistManager.getLoadedPlaylist();
        assertEquals("Masteran Dua", loaded.getItem(1).title);
        assertEquals("Audio618775", loaded.folder);
    }

    /**
     * What the managers broadcast first. Activities of earlier tests in this JVM stay registered
     * with the LocalBroadcastManager and answer too (a not-loaded list is expanded, a loaded one
     * saved), so later broadcasts are theirs.
     */
    private void assertHeard(String... first) {
        // If fewer broadcasts came than expected, the shorter sublist makes the assert fail and
        // shows what was heard.
        assertEquals(asList(first), heard.subList(0, Math.min(first.length, heard.size())));
    }

    /** Starts the app once and leaves it, so its playlist file is there. */
    private void runOnce() {
        phone.launch(Audio618774.class).pause().stop().destroy();
        phone.settle();
        heard.clear();
    }

    private int shownTracks() {
        Audio618774 activity = phone.launch(Audio618774.class).get();
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void send(Class<?> manager, String action, String filename) {
        phone.app.startService(intent(manager, action, filename));
        phone.settle();
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // MANAGERS[0] is Audio618774_PlaylistManager, so any other class gets the second screen's
        // prefix.
        String prefix = manager == MANAGERS[0] ? Audio618774_PlaylistManager.getActionPrefix()
                : Audio618775_PlaylistManager.getActionPrefix();
        return new Intent(prefix + action, null, phone.app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // "broadcast." is 10 characters, so the substring keeps only the last word: prefix
                // + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(prefix.length() + 10)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }
}
