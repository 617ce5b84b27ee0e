/*
 * Tests the track-info context item of Audio618774 for an asset, for a live stream whose status
 * page is served, for a page without status and for a cancelled lookup. It also tests
 * StreamMetadata parsing and the error codes of StreamMetadataTask. serve starts a local
 * HttpServer answering /7.html and returns a stream URL on that host and port, which tests put on
 * track 3 before choosing track info. hits counts requests so a repeated lookup can be caught, and
 * release lets a held response go. phone.waitFor waits for a condition set by the background work.
 */
package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info item of Audio618774's rows, for each kind of track, and the 7.html lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Phone phone = new Phone();
    /**
     * Requests to 7.html so far, counted across every server started in one test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A handler serving a null page waits on this until it is counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void tearDown() {
        // Released first, so a handler still waiting can return before the server stops.
        release.countDown();
        stopServer();
    }

    private void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A status server answering 7.html (only) with the page; null page: it waits for release. */
    private String serve(final int status, final String page) throws Exception {
        // One server at a time: a new call replaces the old one.
        stopServer();
        // Port 0 takes a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // A null page answers with an empty body once released.
            byte[] body = (page != null ? page : "").getBytes("UTF-8");
            try {
                if (page == null) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Interrupted while held, the handler returns without sending a response.
                return;
            }
            // A length of -1 tells HttpServer there is no body, so status 404 with "" sends
            // headers only.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL points at /stream, and only /7.html is served, so the lookup must reach the
        // status page on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The context item as onCreateContextMenu adds it. */
    private static void trackInfo(Audio618774 a, int index) {
        // Group 6, with the row index as item id.
        a.onContextItemSelected(new RoboMenu(a).add(6, index, 0, R.string.audio_context_menu_track_info));
    }

    private static AudioItem item(Audio618774 a, int index) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(index);
    }

    private static View view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id) {
        View view = view(id);
        // Null for a hidden field, so assertNull checks that the field is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAgainWhenRecreated() throws Exception {
        // Assets share the apk's descriptor: tell them apart by their offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Tags are registered on a data source built from the asset's descriptor, offset and
        // length.
        AssetFileDescriptor afd = phone.app.getAssets().openFd("Audio618774/kicau_pagi.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pagi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cucak Ijo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        ActivityController<Audio618774> controller = phone.launch(Audio618774.class);
        Audio618774 a = controller.get();
        trackInfo(a, 0);
        // showingTrackInfo is set once the dialog is up.
        phone.waitFor(() -> a.showingTrackInfo);
        assertEquals("Pagi", text(R.id.title_text));
        assertEquals("Cucak Ijo", text(R.id.artist_text));
        assertEquals("2020", text(R.id.year_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("Morning song of the green leafbird.", text(R.id.description_text));

        // After recreate, the dialog is showing again with the same tags.
        controller.recreate();
        phone.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Pagi", text(R.id.title_text));
        assertEquals("2020", text(R.id.year_text));
    }

    @Test
    public void liveStreamShowsSongAndStatus() throws Exception {
        Audio618774 a = phone.launch(Audio618774.class).get();
        // Status fields in order: listeners 3, online 1, peak 10, maximum 100, unique 2, bitrate
        // 128, then the song, which keeps its own comma.
        item(a, 3).uri = serve(200, "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>");
        trackInfo(a, 3);
        phone.waitFor(() -> a.showingTrackInfo);
        // The track title, a blank line, then the song.
        assertEquals("Radio Kicau\n\nArtist - Song, live", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
    }

    @Test
    public void failedLiveStreamShowsTitleAndIsNotAskedAgain() throws Exception {
        Audio618774 a = phone.launch(Audio618774.class).get();
        // A 200 page with no status line: the dialog still shows, with only the title.
        String uri = serve(200, "no status here");
        item(a, 3).uri = uri;
        trackInfo(a, 3);
        phone.waitFor(() -> a.showingTrackInfo);
        assertEquals("Radio Kicau", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        // The URL that failed is remembered in lastBadHtml.
        assertEquals(uri, a.lastBadHtml);

        // Reset so the second choice can be seen to show the dialog again; hits staying at 1 shows
        // the same URL is not requested a second time.
        a.showingTrackInfo = false;
        trackInfo(a, 3);
        phone.settle();
        assertTrue(a.showingTrackInfo);
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio618774 a = phone.launch(Audio618774.class).get();
        // A null page makes the server hold its answer until release.
        item(a, 3).uri = serve(200, null);
        trackInfo(a, 3);
        // The server holds its answer: only the main thread's work is delivered
        ShadowLooper.idleMainLooper();
        TrackInfoTask task = a.trackInfoTask;
        assertNotNull(task);
        // Cancelling the progress dialog cancels the task and clears trackInfoTask.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);

        // Once released, the task runs to its end; having been cancelled, it shows no dialog.
        release.countDown();
        phone.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        phone.settle();
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void statusPageParsingAndErrorCodes() throws Exception {
        // Six fields with no song, and a field that isn't a number, both parse to null.
        assertNull(StreamMetadata.parse("3,1,10,100,2,128"));
        assertNull(StreamMetadata.parse("3,1,ten,100,2,128,Song"));
        // Codes: -3 for a page without status, -2 for an HTTP error status, -1 when no server
        // answers at the port.
        assertEquals(-3, errorCode(serve(200, "no status here")));
        String uri = serve(404, "");
        assertEquals(-2, errorCode(uri));
        stopServer();
        assertEquals(-1, errorCode(uri));
    }

    private int errorCode(String uri) {
        // 0 means no answer yet; metadata sets 1, and any answer ends the wait.
        final int[] code = {0};
        new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                code[0] = 1;
            }

            @Override
            public void onError(String message, int errorCode) {
                code[0] = errorCode;
            }
        }).execute(uri);
        phone.waitFor(() -> code[0] != 0);
        return code[0];
    }
}
