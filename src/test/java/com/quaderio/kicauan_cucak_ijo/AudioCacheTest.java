/*
 * Exercises the audio cache under Robolectric: the service's download, cancel, delete and save
 * actions against a local HTTP server, and the cache map's eviction and merge on their own. Each
 * service test calls launch, which builds a fresh Phone, registers a receiver that collects the
 * cache's broadcasts, and starts the Audio618774 screen. send then starts one action and lets
 * Phone run the app until it is quiet before the asserts. Two of the server's handlers reach back
 * into the service on the main thread while a download runs, one to cancel it and one to switch
 * its cache file. tearDown ends the activity and service before stopping the server.
 */
package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the service's action names and its broadcast names.
     */
    private static final String CACHE = "com.quaderio.kicauan_cucak_ijo.AudioCache.";
    private static final byte[] AUDIO = "ID3 not really a song".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private Phone phone;
    private ActivityController<Audio618774> controller;
    private volatile AudioCacheService service;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        // The registered maps are statics that outlive a test; a new process starts without them.
        for (String name : new String[] {"audio_cache.dat", "Audio618774_cache.dat", "other.dat"}) {
            // Clears every cache file name these tests touch, including other.dat, which /late.mp3
            // switches to, and Audio618774_cache.dat, which one test seeds.
            AudioCacheService.registerMap(name, null);
        }
        // FileDeleteTask finishes before Phone settles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Port 0 lets the system pick a free port, which url() reads back, and a backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Kept so the download test can check which media type the service asks for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3",
                exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Asks the service to cancel once the answer has begun, then trickles for seconds.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of open length, so the service
            // has begun reading before the cancel posted next is delivered.
            exchange.sendResponseHeaders(200, 0);
            onMain(() -> service.cancelDownload(url("/slow.mp3")));
            try (OutputStream out = exchange.getResponseBody()) {
                // 300 chunks of 1 KB with 10 ms pauses stream for about 3 s, long enough for
                // Phone.settle to run the posted cancel while bytes are still coming.
                for (int i = 0; i < 300; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        // Another cache file becomes current while this download runs.
        server.createContext("/late.mp3", exchange -> {
            // The handler thread holds the answer back until the main thread has run switchAudio,
            // so the download ends after the switch. If the wait times out after 5 s, the answer
            // is sent anyway.
            CountDownLatch switched = new CountDownLatch(1);
            onMain(() -> {
                service.switchAudio("other.dat");
                switched.countDown();
            });
            try {
                switched.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
            respond(exchange, "audio/mpeg", AUDIO);
        });
        server.start();
    }

    @After
    public void tearDown() {
        end();
        server.stop(0);
    }

    /**
     * Ends what the test started, as the end of its process would.
     */
    private void end() {
        if (controller != null) {
            // Takes the screen through its whole teardown, then destroys the service by direct
            // call. The next launch builds a new Phone and so a new service instance.
            controller.pause().stop().destroy();
            service.onDestroy();
            // Cleared so tearDown does nothing more for a test that already ended and did not
            // launch again.
            controller = null;
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void onMain(Runnable runnable) {
        // Only queues the runnable; it runs when Phone.settle idles the main looper, on the test's
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void launch() {
        // The Phone constructor resets the LocalBroadcastManager singleton, so the receiver below
        // must be registered after it or it would listen on the discarded instance.
        phone = new Phone();
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
        filter.addAction(CACHE + "broadcast.DELETED");
        filter.addAction(CACHE + "broadcast.ERROR");
        // SAVED comes from a different prefix, which is why received() matches by suffix.
        filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.SAVED");
        // An intent's categories must all be in the filter, so broadcasts carrying
        // CATEGORY_DEFAULT would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Registered before the launch so broadcasts sent during start-up are collected too.
        controller = phone.launch(Audio618774.class);
        // Returns the instance the Phone constructor already created to answer the screen's bind,
        // so the test and the screen share one service.
        service = phone.service(AudioCacheService.class);
    }

    private void send(String action, String fromUri) {
        // fromUri may be null, as for SAVE_CACHE.
        app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri));
        // Waits until no service is at work, no AsyncTask is running and the main looper is idle,
        // so a download has finished when send returns.
        phone.settle();
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            // Returns the first match in arrival order, or null when none came.
            if (intent.getAction().endsWith(".broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private void assertNoDownloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadLeavesTheFileInTheCacheDirectory() throws IOException {
        launch();
        String url = url("/song.mp3");
        send("DOWNLOAD", url);

        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // Audio618774.hasLocalFile finds the file by the item's localPath.
        assertEquals(file, new File(service.getFilePath(item.localPath)));
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH"));
        assertNoDownloadNotification();
        // The map is also written to the app's files directory.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cacheHitStartsNoDownloadSoTheNextDownloadEndsAndSaves() {
        launch();
        String cached = url("/song.mp3");
        send("DOWNLOAD", cached);
        // Already cached: no download starts
        send("DOWNLOAD", cached);
        broadcasts.clear();
        // Clearing the broadcasts and deleting the map file means a SAVED broadcast and a new file
        // can only come from the third download.
        assertTrue(app.getFileStreamPath("audio_cache.dat").delete());

        // HttpServer matches contexts by path alone, so the query reaches the same handler but
        // gives the cache a new key.
        send("DOWNLOAD", url("/song.mp3?again"));

        assertNoDownloadNotification();
        assertNotNull(received("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void htmlAnswerIsRefused() {
        launch();
        String url = url("/page.mp3");
        send("DOWNLOAD", url);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // The html body must not be kept as a file.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNotNull(received("ERROR"));
        assertNoDownloadNotification();
    }

    @Test
    public void cancelStopsARunningDownload() {
        launch();
        String url = url("/slow.mp3");
        send("DOWNLOAD", url);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNoDownloadNotification();
    }

    @Test
    public void deleteRemovesTheFile() {
        launch();
        String url = url("/song.mp3");
        send("DOWNLOAD", url);
        // Taken before the delete, since afterwards the item is gone and the broadcast's TO_PATH
        // is compared with it.
        String path = service.getFilePath(url);

        send("DELETE", url);

        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url));
        Intent deleted = received("DELETED");
        assertEquals(url, deleted.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH"));
    }

    @Test
    public void savedCacheIsLoadedByANewService() {
        launch();
        String url = url("/song.mp3");
        send("DOWNLOAD", url);
        String path = service.getFilePath(url);
        // A priority and a state that differ from what the download left, so the reload can show
        // both were saved.
        service.setItemPriorityStatus(url, 3, CacheItem.CacheState.STOPPED);
        send("SAVE_CACHE", null);

        // The process ends; the next start loads the cache file.
        end();
        // Drops the static map the old service left, so the new one must read the file written by
        // SAVE_CACHE.
        AudioCacheService.registerMap("audio_cache.dat", null);
        launch();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(3, item.priority);
        assertTrue(item.pinned);
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void startMergesTheOldCacheFileAndDeletesIt() throws IOException {
        // Capacity 10 and no delete listener.
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("http://a/1.mp3", CacheItem.CacheState.STOPPED);
        current.write(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://a/2.mp3", "/x/2.mp3");
        old.setFlag("http://a/2.mp3", true);
        // Written under the screen-named file, which the start is expected to merge and then
        // remove.
        old.write(app, "Audio618774_cache.dat");

        launch();

        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://a/1.mp3").state);
        assertTrue(service.hasItem("http://a/2.mp3"));
        assertEquals("/x/2.mp3", service.getFilePath("http://a/2.mp3"));
        assertFalse(app.getFileStreamPath("Audio618774_cache.dat").exists());
    }

    @Test
    public void screenSyncUnpinsAGoneFileAndPinsADownloadedOne() throws IOException {
        File kept = new File(new File(app.getFilesDir(), "audio"), "siang.wav");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        AudioCacheMap seeded = new AudioCacheMap(10, null);
        // pagi.wav is never created, while siang.wav exists from the lines above.
        seeded.setPath("kicau_pagi.wav", new File(kept.getParentFile(), "pagi.wav").getPath());
        seeded.setFlag("kicau_pagi.wav", true);
        seeded.setPath("kicau_siang.wav", kept.getPath());
        seeded.setStatus("kicau_siang.wav", CacheItem.CacheState.DOWNLOADED);
        seeded.write(app, "audio_cache.dat");

        // The first start loads the playlist and the cache; the sync on the restart sees both.
        launch();
        // The restart, not the first start, is the one whose sync sees both the loaded playlist
        // and the loaded cache.
        controller.pause().stop().start().resume();
        phone.settle();

        assertFalse(service.getItem("kicau_pagi.wav").pinned);
        assertTrue(service.getItem("kicau_siang.wav").pinned);
    }

    @Test
    public void downloadForAnEarlierCacheFileIsWrittenIntoIt() throws IOException {
        launch();
        String url = url("/late.mp3");
        send("DOWNLOAD", url);

        // The download started while audio_cache.dat was current, so the current map (other.dat)
        // lacks it and the result is read back from the earlier file on disk.
        assertFalse(service.isCached(url));
        AudioCacheMap earlier = AudioCacheMap.read(app, "audio_cache.dat", 10);
        assertEquals(CacheItem.CacheState.DOWNLOADED, earlier.getStatus(url));
        assertTrue(earlier.hasFile(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(earlier.getPath(url)).toPath()));
        assertNotNull(received("DOWNLOADED"));
        assertNoDownloadNotification();
    }

    @Test
    public void fullMapDropsItsLowestPriorityItemAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2, and the listener records each dropped key with the result it is given.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File low = new File(app.getFilesDir(), "low.mp3");
        assertTrue(low.createNewFile());
        map.setPriorityStatus("high", 5, CacheItem.CacheState.DOWNLOADED);
        map.setPath("low", low.getPath());
        map.setPriority("low", 1);

        // The item being added is kept, even with the lowest priority.
        map.setPriority("new", 0);

        // Trace: adding "new" makes three items against a capacity of 2; of the others "low" (1)
        // ranks below "high" (5), so "low" goes and its file with it.
        assertTrue(map.contains("high"));
        assertTrue(map.contains("new"));
        assertFalse(map.contains("low"));
        assertFalse(low.exists());
        assertEquals(Arrays.asList("low true"), deleted);
    }

    @Test
    public void mergeTakesTheNewerStateAndKeepsAKnownFile() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath("a", "/x/a.mp3");
        loaded.setFlag("a", true);
        loaded.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        loaded.setPath("b", "/x/b-old.mp3");
        loaded.setFlag("b", true);
        loaded.setStatus("c", CacheItem.CacheState.STOPPED);
        List<String> changes = new ArrayList<String>();
        // Attached after loaded's own setup, so only changes made by the merge are recorded.
        loaded.statusListener = (key, state) -> changes.add(key + " " + state);
        AudioCacheMap memory = new AudioCacheMap(10, null);
        memory.setStatus("a", CacheItem.CacheState.PLAYING);
        memory.setPath("b", "/x/b.mp3");
        memory.setFlag("b", true);
        memory.setPriority("d", 2);

        loaded.mergeFrom(memory);

        assertEquals(CacheItem.CacheState.PLAYING, loaded.getStatus("a"));
        assertEquals("/x/a.mp3", loaded.getPath("a"));
        assertTrue(loaded.hasFile("a"));
        assertEquals("/x/b.mp3", loaded.getPath("b"));
        // The local path is the file name of the path taken from memory.
        assertEquals("b.mp3", loaded.getLocalPath("b"));
        assertEquals(CacheItem.CacheState.STOPPED, loaded.getStatus("c"));
        assertEquals(2, loaded.getItem("d").priority);
        // Only a's state changed: c is absent from memory and d got a priority but no state.
        assertEquals(Arrays.asList("a PLAYING"), changes);
    }
}
