/*
 * Closes the getting-track-info dialog on Audio618775 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio618775 audio;

    TrackInfoErrorRunnable(Audio618775 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio618775.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
