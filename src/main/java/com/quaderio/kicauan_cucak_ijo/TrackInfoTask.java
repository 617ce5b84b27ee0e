package com.quaderio.kicauan_cucak_ijo;

import android.os.AsyncTask;

// SKELETON: to be written (issue 6).
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
