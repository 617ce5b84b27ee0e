package com.quaderio.kicauan_cucak_ijo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The system plays these sounds
 * from the MediaStore, so the track (an asset or a local file) is first copied to the public
 * folder for its type on external storage and added there. Audio618774 has already checked
 * storage, permissions and the track kind before starting it; the outcome goes back by local
 * broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.quaderio.kicauan_cucak_ijo.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /**
     * The playlist's asset folder; an asset track lives at folder + "/" + uri, or at the uri
     * alone when the folder is empty.
     */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The public folder, the MediaStore flag and the name used in messages, by type
        String directory;
        String column;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = R.string.ringtone;
                break;
        }
        String error = getString(R.string.unable_to_set_sound, getString(typeName));

        File file;
        try {
            file = copyTrack(item, folder, directory);
        } catch (IOException e) {
            sendError(error);
            return;
        }

        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A track set before is already in the table: its old row goes, so it is listed once
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            sendError(error);
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (SecurityException e) {
            // Write-settings access was taken back after Audio618774 checked it
            sendError(error);
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
    }

    /**
     * Copies the track into the public folder under the last part of its uri, replacing a file
     * of that name. The folder is created when missing.
     */
    private File copyTrack(AudioItem item, String folder, String directory) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
