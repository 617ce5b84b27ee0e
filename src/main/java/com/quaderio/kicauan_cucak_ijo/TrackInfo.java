package com.quaderio.kicauan_cucak_ijo;

/**
 * The tags of a track that Audio618775 shows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String composer;

    TrackInfo(String artist, String album, String composer) {
        this.artist = artist;
        this.album = album;
        this.composer = composer;
    }
}
