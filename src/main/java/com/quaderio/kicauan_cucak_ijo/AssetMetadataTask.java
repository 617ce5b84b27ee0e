package com.quaderio.kicauan_cucak_ijo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged as an asset. The caller opens the descriptor (on its own
 * thread, so a missing asset is reported there); this task closes it. A file the retriever can't
 * read gives an empty bundle, as a file without tags does.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, MetadataBundle> {

    private final FileMetadataCallback callback;

    AssetMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataBundle doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readBundle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new MetadataBundle();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataBundle bundle) {
        callback.onPostExecute(bundle);
    }
}
