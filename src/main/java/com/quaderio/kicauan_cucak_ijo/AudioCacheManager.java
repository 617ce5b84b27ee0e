package com.quaderio.kicauan_cucak_ijo;

/**
 * The audio cache as its clients see it: which tracks have a file, and where.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean hasItem(String key);

    String getFilePath(String uri);

    String getLocalPath(String uri);
}
