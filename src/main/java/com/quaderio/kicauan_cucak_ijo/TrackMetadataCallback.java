/*
 * Passes the StreamMetadataTask results for one AudioItem to Audio618775. Metadata goes to
 * applyMetadata together with that item, and error messages are filtered by their code before
 * errorMessage is set.
 */
package com.quaderio.kicauan_cucak_ijo;

final class TrackMetadataCallback implements StreamMetadataTask.Listener
{

    final Audio618775 audio;
    final AudioItem item;

    TrackMetadataCallback(Audio618775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.applyMetadata(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only parse and connection errors record the message; other codes are ignored.
        if (errorCode == StreamMetadataTask.ERROR_PARSE || errorCode == StreamMetadataTask.ERROR_CONNECTION)
        {
            audio.errorMessage = message;
        }
    }

}
