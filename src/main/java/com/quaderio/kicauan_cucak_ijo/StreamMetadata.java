package com.quaderio.kicauan_cucak_ijo;

// SKELETON: to be written (issue 6).
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamMetadata empty() { return EMPTY; }

    String getSongTitle() { return ""; }
}
