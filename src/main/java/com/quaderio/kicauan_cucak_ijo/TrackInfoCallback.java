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
     * The getting-info dialog and the loading indicator are closed before the fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio618775.DIALOG_GETTING_TRACK_INFO);
        audio.hideLoading();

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

        audio.bindTrackInfo();

        // Fields and infoLoaded are all set before refreshView and showDialog run.
        audio.infoLoaded = true;

        audio.refreshView();

        audio.showDialog(Audio618775.DIALOG_TRACK_INFO);
    }

}
