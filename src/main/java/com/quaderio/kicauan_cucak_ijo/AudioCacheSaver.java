package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME as that cache file in the app's
 * private files, then broadcasts SAVED (or ERROR, or CANCELLED when stopped first) with the start
 * intent's extras.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.quaderio.kicauan_cucak_ijo.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's "audio_cache"
     * channel (the service creates it before it starts a saver or an updater).
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Started through ContextCompat.startForegroundService, so on Android O and later it must
     * call startForeground soon; the notification goes when the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String action;
        if (map == null) {
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        FileDownloader.send(this, new Intent(action), intent);
    }
}
