package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STREAM = "http://localhost:8000/stream";
    private static final String[] ASSETS = {"kicau_pagi.wav", "kicau_siang.wav", "kicau_sore.wav"};

    private Phone phone;
    private ActivityController<Audio618774> controller;
    private Audio618774 activity;
    private AudioService service;

    /**
     * Each asset is known by its offset in the apk: the three files are the same size. They last
     * 10, 20 and 30 s, the stream 5 s.
     */
    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < ASSETS.length; i++) {
            addAsset(ASSETS[i], new MediaInfo(10000 * (i + 1), 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(5000, 0));
        phone = new Phone();
        controller = phone.launch(Audio618774.class);
        activity = controller.get();
        service = phone.service(AudioService.class);
    }

    private static void addAsset(String name, MediaInfo info) throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio618774/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), info);
        fd.close();
    }

    /**
     * Scrolls the row into view, as the user would, and taps it.
     */
    private void tap(int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(row);
        idleFor(50);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        phone.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        phone.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        phone.settle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertPlaying(String title, String total) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(total, text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void tappingRowPlaysItsTrackAndControlsFollow() {
        tap(1);
        assertPlaying("Kicau Siang", "0:20");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(20000, seekBar.getMax());

        idleFor(3000);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        // The playing row is drawn bold from the playlist's playback state.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        Typeface face = ((TextView) recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getTypeface();
        assertEquals(Typeface.BOLD, face != null ? face.getStyle() : Typeface.NORMAL);
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() {
        tap(0);
        idleFor(2000);
        click(R.id.pause);
        int position = service.getPosition();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // The play button resumes the paused track where it was.
        click(R.id.play);
        assertPlaying("Kicau Pagi", "0:10");
        assertTrue(service.getPosition() >= position);

        menu(R.id.stop);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void prevAndNextChangeTrack() {
        tap(0);
        click(R.id.next);
        assertPlaying("Kicau Siang", "0:20");
        click(R.id.prev);
        assertPlaying("Kicau Pagi", "0:10");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(2);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 25000, true);
        phone.settle();
        assertEquals("0:25", TimeFormatter.format(service.getPosition()));
        assertEquals("0:25", text(R.id.time_current));
        assertEquals("0:25", TimeFormatter.format(seekBar.getProgress()));
    }

    /**
     * OFF moves on and stops after the last track, ONE_TRACK replays, ALL_TRACKS wraps to the
     * first. The repeat button steps OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Test
    public void completionFollowsTheRepeatMode() {
        tap(2);
        idleFor(30000);
        assertPlaying("Radio Kicau", "0:05");
        idleFor(5000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        click(R.id.indicator_repeat);
        tap(0);
        idleFor(10000);
        assertPlaying("Kicau Pagi", "0:10");
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        tap(3);
        idleFor(5000);
        assertPlaying("Kicau Pagi", "0:10");
    }

    /**
     * A track that can't be opened, and one the player fails on while it plays: ERROR, stopped,
     * and no move to the next track.
     */
    @Test
    public void aTrackThatFailsShowsTheError() throws IOException {
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("gone"));
        tap(3);
        assertEquals("Unable to play Radio Kicau", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        tap(0);
        MediaInfo info = new MediaInfo(10000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        addAsset(ASSETS[1], info);
        click(R.id.next);
        idleFor(2000);
        assertEquals("Unable to play Kicau Siang", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /**
     * A refresh while a track plays: the manager's notifyPlaylistExpanded hands the service the
     * collapsed playlist, so the screen finds the playing track in the expanded one.
     */
    @Test
    public void refreshKeepsThePlayingTrackCurrent() {
        tap(2);
        Playlist before = service.getPlaylist();
        menu(R.id.refresh);
        assertTrue(service.getPlaylist() != before);
        assertEquals(4, service.getPlaylist().getSize());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
    }

    /**
     * Back on the screen after the track moved on: the playlist reloaded from the file saved at
     * onStop reaches the service through notifyPlaylistLoaded and keeps the playing track.
     */
    @Test
    public void reloadedPlaylistKeepsThePlayingTrack() {
        tap(0);
        controller.stop();
        phone.settle();
        idleFor(10000);
        controller.restart();
        phone.settle();
        assertEquals("Kicau Siang", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * A PLAY naming a playlist the service does not hold loads it through the manager and plays
     * the track once notifyPlaylistLoaded delivers it.
     */
    @Test
    public void playOfAPlaylistNotHeldLoadsItFirst() {
        // Another screen's playlist is playing; the app's start saved this screen's playlist.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other/playlist_0").build());
        Intent load = Audio618774_PlaylistManager.buildLoadIntent(activity, "Audio618774_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.TRACK_INDEX", 1)
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_ID", Audio618774.class.getName())
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(activity, 1, load, 0));
        activity.startService(play);
        phone.settle();
        assertEquals("Kicau Siang", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
