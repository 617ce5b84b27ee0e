/*
 * Robolectric tests for the second screen as its own launcher entry: its three-track list and
 * saved playlist, the track-info dialog filled from tags registered on
 * ShadowMediaMetadataRetriever, a PLAY sent to AudioService before the screen exists, and a live
 * stream's status. For the stream, serve() starts a local HttpServer on a free port whose /7.html
 * returns a given page or a 404, and the stream row's uri is pointed at it. stopServer() runs
 * after each test and before each new serve(), so at most one server runs at a time. Asset tracks
 * are told apart by their offset in the apk, because the test sets a file-descriptor transform.
 */
package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The second screen as its intent starts it: its list and the info of its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio618775Test {
    private final Phone phone = new Phone();
    /**
     * Null when no server is running; serve() replaces it and stopServer() clears it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves the status page; a null page answers 404. */
    private String serve(final String page) throws Exception {
        stopServer();
        // Port 0 picks a free port, so each serve() gives a new uri that the stream row has to be
        // set to.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (page == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page.getBytes("UTF-8");
                // The header length is the UTF-8 byte count, matching what is written after it.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The path is only a stream path; the task asks for /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static DataSource asset(Context a, String path) throws Exception {
        AssetFileDescriptor afd = a.getAssets().openFd(path);
        // Together with the transform below, this DataSource keys the shadows' registered data as
        // "asset@" plus the asset's offset in the apk.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static RecyclerView list(Audio618775 a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /** A tap on the row, then waiting for its outcome. */
    private void tap(Audio618775 a, int index, BooleanSupplier done) {
        list(a).getChildAt(index).performClick();
        phone.waitFor(done);
    }

    /** The field's text in dialog 2, null when its row is hidden. */
    private static String field(int rowId, int textId) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A hidden row gives null, so assertEquals(null, ...) means that row is not shown.
        return dialog.findViewById(rowId).getVisibility() == View.VISIBLE
                ? ((TextView) dialog.findViewById(textId)).getText().toString() : null;
    }

    @Test
    public void listsItsTracksAndShowsTheirTags() throws Exception {
        // Both screens are launcher entries
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> entries = new HashSet<>();
        // setPackage limits the query to this app's activities.
        for (ResolveInfo info : app.getPackageManager()
                .queryIntentActivities(launcher.setPackage(app.getPackageName()), 0)) {
            entries.add(info.activityInfo.name);
        }
        // Exactly these two activities answer the launcher intent.
        assertEquals(new HashSet<>(Arrays.asList(Audio618774.class.getName(),
                Audio618775.class.getName())), entries);

        Audio618775 a = phone.launch(Audio618775.class).get();
        assertEquals(3, list(a).getAdapter().getItemCount());
        // The first start writes the screen's playlist file.
        assertTrue(a.getFileStreamPath("Audio618775_playlist.json").exists());

        // Assets share the apk's descriptor: tell them apart by their offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tagged = asset(a, "Audio618775/masteran_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Joko");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Masteran");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Alam");
        // A genre is registered, yet its row stays hidden: TrackInfo carries only artist, album
        // and composer.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birds");
        // Waits for infoLoaded, since the tags are read off the main thread.
        tap(a, 0, () -> a.infoLoaded);
        assertEquals("Masteran Satu", field(R.id.info_name_row, R.id.info_name));
        assertEquals("Pak Joko", field(R.id.info_artist_row, R.id.info_artist));
        assertEquals("Masteran", field(R.id.info_album_row, R.id.info_album));
        assertEquals("Alam", field(R.id.info_composer_row, R.id.info_composer));
        assertEquals(null, field(R.id.info_genre_row, R.id.info_genre));
        assertEquals("masteran_1.wav", field(R.id.info_path_row, R.id.info_path));

        // No tags: name and path only
        tap(a, 1, () -> "Masteran Dua".equals(a.name));
        assertEquals("Masteran Dua", field(R.id.info_name_row, R.id.info_name));
        assertEquals(null, field(R.id.info_artist_row, R.id.info_artist));
        assertEquals(null, field(R.id.info_album_row, R.id.info_album));
        assertEquals(null, field(R.id.info_composer_row, R.id.info_composer));
        assertEquals("masteran_2.wav", field(R.id.info_path_row, R.id.info_path));

        // Masteran Dua's asset now throws when read, so the next lookup ends in the error toast.
        ShadowMediaMetadataRetriever.addException(asset(a, "Audio618775/masteran_2.wav"),
                new IllegalArgumentException("unreadable"));
        tap(a, 1, () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A PLAY that waits for this screen's playlist plays its track once the first start has
     * built the playlist: the manager hands the service the expanded playlist.
     */
    @Test
    public void aPlayWaitingForThePlaylistPlaysItOnceExpanded() throws Exception {
        AudioService service = phone.service(AudioService.class);
        // The PLAY carries track index 1 and names this screen's class as the playlist id, and it
        // is sent before the screen has ever run.
        phone.app.startService(new Intent(service.getPlayAction(), null, phone.app, AudioService.class)
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.TRACK_INDEX", 1)
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_ID", Audio618775.class.getName()));
        phone.settle();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A duration of 1000 ms lets the shadow player prepare Masteran Dua.
        ShadowMediaPlayer.addMediaInfo(asset(phone.app, "Audio618775/masteran_2.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        phone.launch(Audio618775.class);
        // Launching builds the playlist, and the service gets it expanded to three items with
        // index 1 current.
        assertEquals(3, service.getPlaylist().getSize());
        assertEquals("Masteran Dua", service.getCurrentItem().title);
    }

    @Test
    public void liveStreamStatusShowsTheSongAndAFailedLookupEnds() throws Exception {
        Audio618775 a = phone.launch(Audio618775.class).get();
        AudioItem live = (AudioItem) ((PlaylistAdapter) list(a).getAdapter()).getItem(2);
        // The split stops at seven fields, so the comma in "Kicau Pagi, live" stays in the song
        // title.
        live.uri = serve("1,1,2,3,1,64,Kicau Pagi, live");
        tap(a, 2, () -> a.infoLoaded);
        // The name field shows the playlist title, a line break, then the server's song title.
        assertEquals("Radio Masteran\nKicau Pagi, live", field(R.id.info_name_row, R.id.info_name));
        assertEquals(live.uri, field(R.id.info_path_row, R.id.info_path));

        // A malformed page: the getting-info dialog goes and the kept message is shown
        live.uri = serve("no status here");
        // Waits until the getting-info dialog has been removed.
        tap(a, 2, () -> shadowOf(a).getDialogById(Audio618775.DIALOG_GETTING_TRACK_INFO) == null);
        String shown = ShadowToast.getTextOfLatestToast();
        // The toast shows the message the task kept for an unparsed page.
        assertTrue(shown, shown.startsWith("Not a status line"));

        // A 404, whose code the callback ignores: the getting-info dialog goes, nothing is shown
        ShadowToast.reset();
        // A null page makes the server answer 404.
        live.uri = serve(null);
        tap(a, 2, () -> shadowOf(a).getDialogById(Audio618775.DIALOG_GETTING_TRACK_INFO) == null);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
