package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread. Every broadcast
 * carries the start intent's extras back, since AudioCacheService tells downloads apart by
 * FROM_URI and AUDIO_CACHE_FILENAME and passes AUTOPLAY_INTENT on.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.quaderio.kicauan_cucak_ijo.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.quaderio.kicauan_cucak_ijo.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.quaderio.kicauan_cucak_ijo.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.quaderio.kicauan_cucak_ijo.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.quaderio.kicauan_cucak_ijo.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaderio.kicauan_cucak_ijo.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.quaderio.kicauan_cucak_ijo.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.quaderio.kicauan_cucak_ijo.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.quaderio.kicauan_cucak_ijo.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.quaderio.kicauan_cucak_ijo.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most this often, as each one rebuilds the notification.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the last CANCEL for each uri. A download requested at or before that time
     * is cancelled, whether it is running or still queued; one requested later is not. Written on
     * the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here on the main thread, so it reaches a download while the worker is busy
     * with it. The CANCEL intent then goes on to the worker, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri,
                        intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, getString(R.string.error_file_exists, file.getPath()));
            return;
        }

        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcastError(intent, getString(R.string.error_download_failed, "HTTP " + code));
                    return;
                }
            }
            // A server that answers with, say, an HTML page instead of the audio is refused.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_type, mimeType));
                    return;
                }
            }
            long totalBytes = Math.max(connection.getContentLength(), 0);
            broadcast(BROADCAST_DOWNLOADING, intent);

            boolean cancelled = false;
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            Intent progress = new Intent(BROADCAST_PROGRESS);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                            send(this, progress, intent);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                // A part of a file must not pass for the track.
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, getString(R.string.error_download_failed, e.toString()));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(this, error, intent);
    }

    private void broadcast(String action, Intent intent) {
        send(this, new Intent(action), intent);
    }

    /**
     * Sends a cache worker's local broadcast with the extras of the intent that started the work
     * handed back (the loader, saver and updater send theirs through here too).
     */
    static void send(Context context, Intent broadcast, Intent intent) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
