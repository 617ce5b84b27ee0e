package com.quaderio.kicauan_cucak_ijo;

final class TrackInfoFallbackRunnable implements Runnable
{

    final Audio618775 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio618775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio618775.hideLoading(audio);

        // Unlike TrackInfoCallback, refreshView runs here before the fields are reset.
        Audio618775.refreshView(audio);

        audio.name = item.title;
        audio.artist = "";
        audio.album = "";
        audio.composer = "";
        audio.genre = "";

        audio.path = item.uri;

        Audio618775.bindTrackInfo(audio);

        audio.infoLoaded = true;

        audio.showDialog(2);
    }

}
