package com.quaderio.kicauan_cucak_ijo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup run off the main thread. The screen keeps the running one so that
 * cancelling its progress dialog can cancel it; a cancelled task calls back no one.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A URL is read over the network (the retriever takes URLs only with headers), anything else
     * as a local path.
     */
    static void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    /**
     * The tags of the retriever's source; a tag the file lacks stays empty.
     */
    static MetadataBundle readBundle(MediaMetadataRetriever retriever) {
        MetadataBundle bundle = new MetadataBundle();
        bundle.trackName = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        bundle.albumName = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        bundle.artistName = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        bundle.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return bundle;
    }

    /**
     * Since API 29 release() declares an IOException; there is nothing left to do about it.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
