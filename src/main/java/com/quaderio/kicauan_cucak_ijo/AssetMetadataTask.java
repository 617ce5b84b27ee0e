package com.quaderio.kicauan_cucak_ijo;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 6).
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, MetadataBundle> {

    private final FileMetadataCallback callback;

    AssetMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataBundle doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
