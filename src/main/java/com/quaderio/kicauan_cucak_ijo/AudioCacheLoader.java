package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a map and registers it with
 * AudioCacheService under that name before broadcasting LOADED; AudioCacheService then adopts it
 * (or, with MERGE_AND_DELETE, merges it). Every broadcast carries the start intent's extras back.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.quaderio.kicauan_cucak_ijo.extra.FILENAME";

    /**
     * Set when the service is stopped; a load still running then registers nothing and reports
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName, AudioCacheService.getCacheSize());
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerMap(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        FileDownloader.send(this, new Intent(action), intent);
    }
}
