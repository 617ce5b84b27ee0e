package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache's records, one CacheItem per track uri, in the order they were added. A cache
 * file holds one map as JSON in the app's private files (read, write). The methods are
 * synchronized because the service's main thread, CacheSyncTask and the saver and updater workers
 * reach the same map.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * The application context for getDirectory. AudioCacheService builds maps in its constructor,
     * before it has a context, so its onCreate hands the context over here.
     */
    private static Context context;

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setContext(Context context) {
        AudioCacheMap.context = context.getApplicationContext();
    }

    /**
     * Downloaded tracks live in "audio" in the app's private files: no storage permission is
     * needed and they go with the app.
     */
    String getDirectory() {
        return new File(context.getFilesDir(), "audio").getPath();
    }

    /**
     * A path in the cache directory that neither a file nor an item has yet, named after the
     * uri's last segment: "http://host/a/song.mp3" gives ".../song.mp3", or ".../song-1.mp3" when
     * that is taken. The downloader is started with OVERWRITE false, so the target must be new.
     */
    synchronized String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        Set<String> used = new HashSet<String>();
        for (CacheItem item : items.values()) {
            used.add(item.path);
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || used.contains(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * The item's file path. A key that names no item is taken as a file name in the cache
     * directory, because Audio618774.hasLocalFile hands an item's localPath to getFilePath.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : new File(getDirectory(), key).getPath();
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        item.localPath = new File(path).getName();
    }

    synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localPath : "";
    }

    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setStatus(String key, CacheItem.CacheState status) {
        changeStatus(key, obtain(key), status);
    }

    synchronized void setFlag(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    synchronized void setPriorityStatus(String key, int priority, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        item.priority = priority;
        changeStatus(key, item, status);
    }

    /**
     * other holds the newer records (the entries made in memory while this map was being
     * loaded): each of its items gives its state and priority, and its file (flag and path)
     * unless it has none while this map's item has one, so a file known to either map is kept.
     * Items of this map that other lacks stay. The result is trimmed to capacity.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    item = new CacheItem();
                    items.put(entry.getKey(), item);
                }
                if (from.pinned || !item.pinned) {
                    item.pinned = from.pinned;
                    item.path = from.path;
                    item.localPath = from.localPath;
                }
                item.priority = from.priority;
                changeStatus(entry.getKey(), item, from.state);
            }
            trim(null);
        }
    }

    /**
     * The statusListener is told only when the state really changes.
     */
    private void changeStatus(String key, CacheItem item, CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The key's item, added (and the map trimmed) when there is none yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Past its capacity the map drops its lowest-priority item (the oldest of equals), never the
     * one just added (kept), until it fits. A dropped item's file is deleted and the delete
     * listener told whether that worked.
     */
    private void trim(String kept) {
        while (items.size() > capacity) {
            String lowest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(kept) &&
                        (lowest == null || entry.getValue().priority < items.get(lowest).priority)) {
                    lowest = entry.getKey();
                }
            }
            if (lowest == null) {
                return;
            }
            CacheItem dropped = items.remove(lowest);
            File file = new File(dropped.path);
            if (dropped.path.length() > 0 && file.exists()) {
                boolean result = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(lowest, dropped.path, result);
                }
            }
        }
    }

    /**
     * Reads the cache file fileName from the app's private files; a missing file throws
     * FileNotFoundException, one that is not a cache file IOException.
     */
    static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.pinned = json.getBoolean("pinned");
                item.priority = json.getInt("priority");
                item.path = json.getString("path");
                item.localPath = item.path.length() > 0 ? new File(item.path).getName() : "";
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Writes the map as the cache file fileName in the app's private files.
     */
    void write(Context context, String fileName) throws IOException {
        String json;
        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("pinned", item.pinned)
                            .put("priority", item.priority)
                            .put("path", item.path));
                }
                json = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
