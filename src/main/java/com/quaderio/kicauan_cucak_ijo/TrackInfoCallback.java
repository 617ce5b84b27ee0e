package com.quaderio.kicauan_cucak_ijo;

final class TrackInfoCallback implements TrackInfoListener
{

    final Audio618775 audio;
    final AudioItem item;

    TrackInfoCallback(Audio618775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    /**
     * Dialog 3 and the loading indicator are closed before the fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio618775.hideLoading(audio);

        audio.name = item.title;

        if (info != null)
        {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.composer = info.composer;
        }
        else
        {
            audio.artist = "";
            audio.album = "";
            audio.composer = "";
        }

        // Genre is always cleared, even when info is present.
        audio.genre = "";

        audio.path = item.uri;

        Audio618775.bindTrackInfo(audio);

        // Fields and infoLoaded are all set before refreshView and showDialog(2) run.
        audio.infoLoaded = true;

        Audio618775.refreshView(audio);

        audio.showDialog(2);
    }

}
