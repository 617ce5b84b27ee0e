package com.quaderio.kicauan_cucak_ijo;

/**
 * What the audio cache knows of one track: its state, whether its file is on disk (pinned), its
 * priority against eviction, the file's full path and its localPath, the file's name within the
 * cache directory (AudioCacheMap.getPath turns that name back into the full path).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String localPath = "";
    public int priority;
    public String path = "";

    static CacheItem empty() {
        return EMPTY;
    }
}
