package com.quaderio.kicauan_cucak_ijo;

/**
 * A Shoutcast server's status, as its 7.html page gives it: one comma-separated line of current
 * listeners, stream status (1 online), peak listeners, max listeners, unique listeners, bitrate
 * and the song title, which may itself hold commas.
 */
class StreamMetadata {
    /** The shared "no data" instance; callers compare it by reference. */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The page's markup is dropped first, since servers wrap the line in a small HTML page. Null
     * when the rest is not a status line: fewer than seven fields or a count that is no number.
     * For example "3,1,10,100,2,128,Artist - Song, live" gives 3 listeners (2 unique), online,
     * peak 10, max 100, 128 kbps and the title "Artist - Song, live".
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
