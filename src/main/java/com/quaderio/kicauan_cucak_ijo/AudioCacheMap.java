package com.quaderio.kicauan_cucak_ijo;

// SKELETON: signatures only, to be written (issue 8).
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() { return ""; }

    String getTempPath(String key) { return ""; }

    String getPath(String key) { return ""; }

    void setPath(String key, String path) { }

    String getLocalPath(String key) { return ""; }

    boolean hasFile(String key) { return false; }

    boolean contains(String key) { return false; }

    CacheItem getItem(String key) { return CacheItem.empty(); }

    CacheItem.CacheState getStatus(String key) { return CacheItem.CacheState.NONE; }

    void setStatus(String key, CacheItem.CacheState status) { }

    void setFlag(String key, boolean flag) { }

    void setPriority(String key, int priority) { }

    void setPriorityStatus(String key, int priority, CacheItem.CacheState status) { }

    void mergeFrom(AudioCacheMap other) { }
}
