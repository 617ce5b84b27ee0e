/*
 * Fills Audio618775's track fields from the AudioItem alone, with empty artist, album, composer
 * and genre, then sets infoLoaded and opens the track-info dialog. Here refreshView runs before
 * the fields are assigned.
 */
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
        audio.removeDialog(Audio618775.DIALOG_GETTING_TRACK_INFO);
        audio.hideLoading();

        audio.refreshView();

        audio.name = item.title;
        audio.artist = "";
        audio.album = "";
        audio.composer = "";
        audio.genre = "";

        audio.path = item.uri;

        audio.bindTrackInfo();

        audio.infoLoaded = true;

        audio.showDialog(Audio618775.DIALOG_TRACK_INFO);
    }

}
