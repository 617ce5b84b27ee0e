package com.quaderio.kicauan_cucak_ijo;

/**
 * The tags read from a track's file; a tag the file lacks is empty.
 */
class MetadataBundle {
    String trackName = "";
    String albumName = "";
    String artistName = "";
    String year = "";
}
