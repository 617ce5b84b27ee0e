package com.quaderio.kicauan_cucak_ijo;

/**
 * Passes stream metadata for one item to audio.
 */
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
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.errorMessage = message;
        }
    }

}
