package com.quaderio.kicauan_cucak_ijo;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by a file path or a URL. A file the retriever can't read gives
 * an empty bundle, as a file without tags does.
 */
class FileMetadataTask extends TrackInfoTask<String, MetadataBundle> {

    private final FileMetadataCallback callback;

    FileMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataBundle doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, paths[0]);
            return readBundle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new MetadataBundle();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MetadataBundle bundle) {
        callback.onPostExecute(bundle);
    }
}
