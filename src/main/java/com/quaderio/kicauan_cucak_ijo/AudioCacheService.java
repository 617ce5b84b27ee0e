/*
 * Runs as an Android service that holds the audio cache map for the current cache file and starts
 * downloader, loader, saver and updater services through intents. It reacts to their local
 * broadcasts by updating entry states and sending its own AudioCache broadcasts. A static registry
 * maps cache file names to AudioCacheMap instances, so a map can be found again by name. Switching
 * files saves the current map, then either reuses a registered map or creates an empty one and
 * asks the loader to fill it. A counter of active downloads keeps the service in the foreground
 * while downloads run. When that counter drops to zero, the map is saved if it changed after the
 * last confirmed save.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Registry shared by every instance in the process, created on first registerMap.
     * ConcurrentHashMap accepts no null keys or values, which is why registerMap and getMap filter
     * out empty names and turn a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is held in cache, or empty before one is chosen. Downloads
     * and cancels are tagged with it, so the downloader receiver can tell whether a result belongs
     * to the file that is current now.
     */
    private String currentFile;
    private AudioCacheMap cache;
    /**
     * File name to load once the save in flight ends. The saver receiver loads it on SAVED,
     * CANCELLED or ERROR and then clears it; loadFile also clears it when it starts loading that
     * same name.
     */
    private String pendingFile;
    /**
     * hasChanged compares this with lastSaveTime. It is set on every status change and after each
     * accepted load, but lastSaveTime moves only when the saver confirms. Example: a change at
     * 1000 ms followed by a confirmed save at 1500 ms reports no change; a new change at 1600 ms
     * reports one again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Incremented once per showForeground call and decremented when a pending download finishes,
     * is cancelled or fails. Each decrement clamps it at zero, and reaching zero is the point
     * where the map is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs handed to the downloader and not yet resolved. The set is created on first use and
     * reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingUris;
    /**
     * Name of the save in flight. startSaver uses it to skip a second save of the same file, and
     * the saver receiver accepts results only for this name before clearing it.
     */
    private String savedFile;
    /**
     * Name of the load in flight. It works like savedFile: loadFile skips a repeat request, and
     * loader results are matched against it.
     */
    private String loadedFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Extra listener called by statusCallback after the local STATUS_CHANGE broadcast, but only
     * when it is non-null.
     */
    private AudioCacheManager.StatusListener statusListener;

    // Broadcast manager reference
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service adopts. It turns the map's delete outcome into a DELETED
     * broadcast on success, or into an error broadcast whose message names the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key,
                             final String path,
                             final boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached as the status listener of every map this service adopts. Stamping lastChangeTime
     * here is what makes hasChanged true, so any state change eventually leads to a save.
     */
    private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast local status change event
            Intent intent = new Intent();
            intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name, so receivers compare strings rather than enum
            // values.
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.STATUS", status.name());
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Call the listeners if they have been registered
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The constructor runs before onCreate, so the map made here has no status listener yet.
     * onCreate keeps this map, unless it was replaced by emptyMap, and attaches statusCallback to
     * it.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap(getCacheSize(), deleteListener);
    }

    /**
     * Fixed capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Every call counts one more active download and posts the notification under the same id.
     * Several concurrent downloads therefore share one notification, while the counter decides
     * when it is removed.
     */
    private void showForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it. Callers
     * register a map before starting a saver, so the registry holds the map under the name the
     * saver receives.
     */
    public static void registerMap(final String fileName,
                                   final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before anything has been registered.
     */
    public static AudioCacheMap getMap(final String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(fileName) : null;
    }

    /**
     * Writes a per-file flag under the key "notfound_" plus the file name in private preferences;
     * apply writes it asynchronously. isNotFound reads the same key, and loadAndMerge skips any
     * file that carries the flag.
     */
    private static void markNotFound(final Context context,
                                     final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts nothing for an empty name, a null map, or a file that is already being saved.
     * savedFile is set before the service starts so that a second call during the save is skipped.
     * On API 26 and above, ContextCompat starts the saver as a foreground service.
     */
    private void startSaver(final String fileName,
                            final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savedFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
            savedFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under the name, this makes an empty map, registers it and starts a
     * load; the loader's LOADED broadcast then calls back here with merge true and finds the
     * registered map. With a map already registered, the listeners are attached and, if merge is
     * true, the entries of the previous cache are merged into it before it is adopted.
     */
    private void setCurrentFile(final String fileName,
                                final boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(getCacheSize(),
                    deleteListener);
            cache.statusListener = statusCallback;
            registerMap(fileName, cache);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            // The identity check stops a map from merging into itself when the registered map is
            // already the current one.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    private static boolean isNotFound(final Context context,
                                      final String fileName) {
        // Defaults to false for a null or empty name, so such a name is never treated as missing.
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Saves only when something changed after the last confirmed save. It runs when the last
     * active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(final String fromUri,
                                         final String toPath) {

        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is re-registered before saving because a merge load can remove or replace registry
     * entries, and the saver looks the map up by currentFile.
     */
    private void saveCurrent() {
        registerMap(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Both times start at zero, so a new service reports no change until a status change or a load
     * stamps lastChangeTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused, so progress updates change its text and bar in place.
     * Its channel id must match the channel that onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the part after the last slash, or after the last backslash when there is no slash.
     * Example: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name with neither
     * separator is returned as it is, and null gives "".
     */
    private static String getFileNameFromPath(final String path) {
        String fileName = path;
        if (fileName != null) {
            int index = fileName.lastIndexOf('/');
            if (index < 0) {
                index = fileName.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    private void saveFile(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * ArraySet keeps one entry per URI, so queuing the same URI twice leaves a single pending
     * entry.
     */
    private void addPending(final String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Skips an empty name and a file whose load is already in flight. loadedFile is set before the
     * service starts, and it is cleared later by the loader receiver. The loader is started with
     * startService, not as a foreground service.
     */
    void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadedFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
            loadedFile = fileName;
            startService(intent);
            // The pending file is now being loaded, so it must not be loaded again when the
            // current save finishes.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * This and the other item setters do nothing while cache is null, which is its state after
     * onDestroy.
     */
    public void setItemPriority(final String key, final int priority) {
        if (cache != null) {
            cache.setPriority(key, priority);
        }
    }

    public void setItemPriorityStatus(final String key, final int priority,
                                      final CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setPriorityStatus(key, priority, newStatus);
        }
    }

    public void setItemStatus(final String key, final CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setStatus(key, newStatus);
        }
    }

    void broadcastDownloaded(final String fromUri,
                             final String toPath) {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setItemFlag(final String key, final boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was queued. Returns false for a null or empty URI, a null cache, or no network;
     * in those cases the entry state is left unchanged.
     */
    public boolean download(final String fromUri,
                            final boolean forceDownload,
                            final boolean autoPlay,
                            final PendingIntent autoPlayIntent) {
        // Checked first so a repeated request neither starts a second downloader nor increments
        // activeDownloads a second time.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry counts only if its file is still on disk; otherwise the request falls
            // through to a fresh download. forceDownload skips the check entirely.
            if (!forceDownload && cache.hasFile(fromUri)) {
                String path = cache.getPath(fromUri);
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                // QUEUED is set before the downloader starts, and cancelDownload sends a cancel
                // only for entries that are QUEUED or DOWNLOADING.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dirFile = new File(cache.getDirectory());
                // Creates the cache directory tree if it is missing; the boolean result is not
                // checked.
                dirFile.mkdirs();

                // The temporary path is stored in the map first, and TO_PATH is read back from the
                // map, so the downloader writes where the map expects.
                String path = cache.getTempPath(fromUri);
                cache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current cache file. If the user switches files before
                // it finishes, the receiver sees a different tag and hands the result to
                // AudioCacheUpdater.
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.OVERWRITE", false);

                // A list of MIME types the downloader is told not to accept, containing only
                // text/html.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.quaderio.kicauan_cucak_ijo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Foreground is entered and the counter incremented before the downloader starts.
                // Each later DOWNLOADED, CANCELLED or ERROR result for a pending URI decrements
                // the counter again.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // The URI is marked pending only after the service start, and only on this path,
                // so cached hits never count as pending.
                addPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" while no map is held.
     */
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    void broadcastDeleted(final String fromUri,
                          final String toPath) {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is tied to no particular file.
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set. The current file and files already
     * flagged as not found are skipped. The loader receiver then merges the current entries into
     * the loaded map, adopts it, deletes the stored file and flags it as not found, so the same
     * file is merged at most once.
     */
    public void loadAndMerge(final String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) &&
                !fileName.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    void broadcastErrorMessage(final String fileName,
                               final String errorMessage) {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty name or the current name does nothing. When no file is current yet, the new map is
     * adopted with merge, so entries collected before any file was chosen are kept. Otherwise the
     * current map is saved and the switch happens without merging. With a null cache, it switches
     * without saving.
     */
    public void switchAudio(final String audioFile) {
        if (audioFile.length() > 0) {
            if (cache != null) {
                if (audioFile.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(audioFile, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            setCurrentFile(audioFile, false);
        }
    }

    /**
     * Returns false for a null URI and while no download is pending.
     */
    boolean isPending(final String fromUri) {
        return pendingUris != null && fromUri != null &&
                pendingUris.contains(fromUri);
    }

    public boolean queueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for an entry that is QUEUED or DOWNLOADING. The state changes to
     * CANCELLED, and the counter drops, only when the downloader answers with its CANCELLED
     * broadcast.
     */
    public void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState previousState = cache.getStatus(fromUri);
            if (previousState == CacheItem.CacheState.QUEUED ||
                    previousState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.quaderio.kicauan_cucak_ijo.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has a file for the URI, even if the path is empty or the
     * deletion later fails; the outcome arrives as a DELETED or error broadcast. If the file is
     * already gone from disk, the entry is reset to unflagged and READY without any broadcast.
     */
    public boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.hasFile(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The deletion runs as a FileDeleteTask. The entry is reset only in the
                    // callback, and only on success, so a failed delete keeps the flag and state.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cache.setFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() instead of null while no map is held, so callers always get an
     * item.
     */
    public CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Delegates to contains, while hasItem below delegates to hasFile; the two checks differ.
     */
    public boolean isCached(final String key) {
        if (cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasItem(final String key) {
        if (cache != null) {
            return cache.hasFile(key);
        } else {
            return false;
        }
    }

    @Override
    public String getFilePath(final String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    @Override
    public String getLocalPath(final String uri) {
        if (cache != null) {
            return cache.getLocalPath(uri);
        } else {
            return "";
        }
    }

    void broadcastLoaded(final String fileName) {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String fileName) {
        // Broadcast local event
        Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up first, because the receiver registrations below and every broadcast method use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From API 26 a notification needs an existing channel. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made in the constructor unless it was replaced by emptyMap. statusCallback
        // is attached in either case, so state changes always reach broadcasts and lastChangeTime.
        if (cache == null || cache == AudioCacheMap.emptyMap) {
            cache = new AudioCacheMap(getCacheSize(),
                    deleteListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered only if it is not registered yet. Resetting savedFile and
        // loadedFile at registration stops results from an earlier run from matching.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savedFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadedFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. saveIfChanged runs
     * while cache is still set, and only then are the listeners detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savedFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadedFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the branch. START and SET_ITEM fall into empty branches, and an
        // unknown action does nothing.
        String action = intent.getAction();

        if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.START")) {
        } else if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE request without a file name falls back to the current
            // file.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; without it,
            // the save happens every time.
            if (!intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceDownload, so a redownload can be requested even
            // when the file is cached.
            download(intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI"),
                    intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.quaderio.kicauan_cucak_ijo.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results, which record downloads that finished while a different
     * cache file was current. SAVED can trigger autoplay and always sends DOWNLOADED, while every
     * result ends the pending state and, if pending, decrements the active download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.PATH");
                    if (intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the download still
                                // counts as finished.
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The clamp keeps the counter at zero or above even if results outnumber
                        // starts. Foreground is stopped with removal, so the notification
                        // disappears.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the downloader tagged the request with the current file. Results for
     * other files are still applied when the current map contains the URI, and DOWNLOADED also
     * forwards them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;

            String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFile)) {
                isCurrent = true;
            }

            if ("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is marked pending again here, so a download seen only through its
                    // DOWNLOADING broadcast is still tracked until it ends.
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);

                        // Broadcast local event
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            // This test starts a separate if rather than an else-if, but an intent has only one
            // action, so at most one branch acts.
            if ("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending;
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH");
                        // Flag and DOWNLOADED state are set before autoplay, so the entry is
                        // already marked when playback is triggered.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the URI is removed from the set, so the decrement below
                        // still applies. A current-file result always counts as pending.
                        wasPending = isCurrent || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Example: a download starts under file "a", the user switches to "b", and the
                    // DOWNLOADED broadcast tagged "a" arrives. "b" is updated only if its map has
                    // the URI, and AudioCacheUpdater is started to record the result in "a".
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent localIntent = new Intent(
                                    "com.quaderio.kicauan_cucak_ijo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras, including autoplay, are copied first.
                                // FILENAME, KEY and PATH are then set explicitly for the updater.
                                localIntent.putExtras(intent.getExtras());
                            }

                            localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUDIO_CACHE_FILENAME", fileName);
                            localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.KEY", fromUri);
                            localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                        }
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // The byte counts arrive as longs and are cast to int for setProgress.
                        long progressBytes = intent.getLongExtra("com.quaderio.kicauan_cucak_ijo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quaderio.kicauan_cucak_ijo.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.TO_PATH");
                        Notification notification = getNotificationBuilder().setContentText(getFileNameFromPath(toPath))
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id as the foreground notification is used, so progress replaces
                        // its text and bar.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // CANCELLED is set for any matching entry, but the counter changes only
                        // for a pending or current-file download.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent on; without one, the generic error
                        // broadcast with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast local event
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savedFile are handled, so results from other saves are ignored. Every
     * outcome clears savedFile and then starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFile)) {
                    // A confirmed save moves lastSaveTime past the last change, so hasChanged
                    // stays false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast local event
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.quaderio.kicauan_cucak_ijo.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(localIntent);

                    savedFile = "";

                    // loadFile already clears pendingFile when the names match; it is cleared
                    // again here either way.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFile)) {
                    broadcastCancelled(fileName);
                    savedFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFile)) {
                    broadcastError();
                    savedFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Normal loads are accepted only for the current file. Merge loads
     * fold the current entries into the loaded map and then delete the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode: the map registered under the loaded name is the one adopted. If
                    // no map is registered under that name, nothing changes and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFile)) {
                                AudioCacheMap map = getMap(fileName);
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusCallback;
                                    // The current entries are merged into the loaded map, and that
                                    // map is registered under currentFile, so the loaded file's
                                    // entries now belong to the current file.
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerMap(currentFile, cache);
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The deletion runs asynchronously and its
                                    // result is ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        }).execute(path);
                                    }
                                    // The file is flagged so loadAndMerge never merges it again,
                                    // and its registry entry is removed.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                    delete = true;
                                }
                            }
                        }
                        if (delete) {
                            // Stamped so the next save writes the merged map under the current
                            // file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // With merge true, the map registered under the name is adopted, and
                        // entries collected while the load ran are merged into it.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared so a later request can load the same file again.
                        loadedFile = "";
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                if (fileName != null && fileName.equals(loadedFile)) {
                    broadcastCancelled(fileName);
                    loadedFile = "";
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                // A missing file during a merge is flagged so it is not tried again. For a normal
                // load, an error is broadcast only if the name matches the load in flight.
                if (intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadedFile)) {
                        broadcastError();
                        loadedFile = "";
                    }
                }
            } else if ("com.quaderio.kicauan_cucak_ijo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.FILENAME");
                // An error during a merge load is ignored; only a matching normal load reports it.
                if (!intent.getBooleanExtra("com.quaderio.kicauan_cucak_ijo.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadedFile)) {
                        broadcastError();
                        loadedFile = "";
                    }
                }
            }
        }
    }
}
