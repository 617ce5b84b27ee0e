package com.quaderio.kicauan_cucak_ijo;

/**
 * What the audio cache knows of one track: its state, whether its file is on disk (pinned) and
 * the file's path.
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

    static CacheItem empty() {
        return EMPTY;
    }
}
