package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
