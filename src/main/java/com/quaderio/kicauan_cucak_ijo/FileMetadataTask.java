package com.quaderio.kicauan_cucak_ijo;

// SKELETON: to be written (issue 6).
class FileMetadataTask extends TrackInfoTask<String, MetadataBundle> {

    private final FileMetadataCallback callback;

    FileMetadataTask(FileMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataBundle doInBackground(String... paths) {
        return null;
    }
}
