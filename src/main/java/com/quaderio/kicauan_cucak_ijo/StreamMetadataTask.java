package com.quaderio.kicauan_cucak_ijo;

// SKELETON: to be written (issue 6).
class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String message, int errorCode);
    }

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        return null;
    }
}
