package com.quaderio.kicauan_cucak_ijo;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
