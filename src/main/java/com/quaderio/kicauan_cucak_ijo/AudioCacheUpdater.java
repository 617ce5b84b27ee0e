package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished after its cache file stopped being current:
 * KEY's file PATH is written into the cache file AUDIO_CACHE_FILENAME as downloaded. The map
 * registered under that name is updated when there is one, so switching back to the file finds
 * the download; otherwise the file is read (or begun). Broadcasts SAVED, ERROR, or CANCELLED when
 * stopped first, with the start intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quaderio.kicauan_cucak_ijo.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.quaderio.kicauan_cucak_ijo.extra.KEY";
    static final String EXTRA_PATH = "com.quaderio.kicauan_cucak_ijo.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through ContextCompat.startForegroundService, like the saver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName, AudioCacheService.getCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, fileName);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        FileDownloader.send(this, new Intent(action), intent);
    }
}
