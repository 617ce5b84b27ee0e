/*
 * Exercises Playlist under Robolectric: how tracks move under each repeat and shuffle mode, a JSON
 * write and read through PlaylistFile, and the three comparisons isSameAs, hasSameItems and
 * isEqualTo. Every test builds its list through the playlist helper. The helper feeds
 * PlaylistExpander parallel arrays, so the last track is a live stream and the rest are assets.
 * The JSON test needs an application context for file storage, which is why the class runs with
 * Robolectric's runner.
 */
package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shorthands for the two reasons advance takes; by the assertions, a COMPLETED advance may
     * stop at the end of the list, while a MANUAL one keeps moving.
     */
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.COMPLETED;

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = playlist("id", 3);
        // Starting on the last of three tracks (0..2) reaches the end-of-list behaviour at once.
        playlist.setCurrentIndex(2);
        // OFF: playback ends after the last track; a manual move wraps
        assertFalse(playlist.advance(COMPLETED));
        // A refused advance leaves the index where it was.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a finished track plays again, so the index stays 0, while a manual move
        // still steps on to 1.
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, finishing track 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("id", 8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is built after the mode is switched; by the checks below, it begins at the
        // current track 5.
        playlist.reshuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(5);
        assertTrue(playlist.advance(COMPLETED));
        // The first shuffled step is kept, so the wrap further down can be checked to replay the
        // same order.
        int second = playlist.getCurrentIndex();
        assertTrue(played.add(second));
        // Each add must succeed, so no track repeats before the order runs out; with repeat OFF,
        // the loop ends when a COMPLETED advance is refused at the end.
        while (playlist.advance(COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // The starting track plus seven others: all eight were reached.
        assertEquals(8, played.size());

        // With ALL_TRACKS the order wraps back to its start, track 5, and replays without a new
        // shuffle: the next manual step gives the same second track, and previous returns to 5.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(second, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void jsonRoundTripKeepsTracksModesAndPlace() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist("id", 3);
        // Each field the read-back checks gets a non-default value, so a field left at its default
        // on reading fails the test.
        playlist.getItem(1).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.position = 1500;
        new Playlist.PlaylistFile(playlist).write(context, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "list.json");
        // open must have set modifiedTime to within the last minute, that is, from the file just
        // written.
        assertTrue(file.modifiedTime > System.currentTimeMillis() - 60000);
        Playlist read = file.readPlaylist(context);
        assertTrue(read.isEqualTo(playlist));
        // The builder was given "Folder/list", and the folder read back is "Folder".
        assertEquals("Folder", read.folder);
        assertEquals("Artist", read.getItem(1).artist);
        // Track 2 is the helper's last track, built with type "live".
        assertEquals(AudioItem.Stream.LIVE, read.getItem(2).stream);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(1500, read.position);
    }

    /**
     * The screen adopts the service's playlist when it is the same one, and reshuffles the
     * service's when its tracks differ.
     */
    @Test
    public void samePlaylistSameItemsAndEqualAreTold() {
        Playlist playlist = playlist("id", 3);
        assertTrue(playlist.isEqualTo(playlist("id", 3)));
        // Same id with fewer tracks: the same playlist, but neither the same items nor equal.
        Playlist shorter = playlist("id", 2);
        assertTrue(playlist.isSameAs(shorter));
        assertFalse(playlist.hasSameItems(shorter) || playlist.isEqualTo(shorter));
        // A different id with the same tracks: the same items, but neither the same playlist nor
        // equal.
        Playlist other = playlist("other", 3);
        assertTrue(playlist.hasSameItems(other));
        assertFalse(playlist.isSameAs(other) || playlist.isEqualTo(other));
    }

    /** Tracks t0, t1, ... of which the last is a live stream. */
    private static Playlist playlist(String id, int size) {
        // Parallel arrays with one entry per track; titles is passed twice to addTracks.
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Size 3 gives t0.wav, t1.wav, then the live URL; size 1 gives only the live track,
            // and size 0 an empty list.
            files[i] = i < size - 1 ? "t" + i + ".wav" : "http://localhost/live";
            titles[i] = "t" + i;
            types[i] = i < size - 1 ? "asset" : "live";
        }
        return new Playlist.PlaylistExpander(id, "Folder/list")
                .addTracks(files, titles, titles, types).build();
    }
}
