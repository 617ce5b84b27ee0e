/*
 * Drives setting a track of the Audio618774 screen as ringtone, notification or alarm sound, end
 * to end under Robolectric. setUp mounts external storage and registers Media under the "media"
 * authority to capture inserted rows. It then boots a Phone, listens on the local broadcast bus
 * for the service's RINGTONE_SET and ERROR actions, and launches the screen. Tests either pick the
 * screen's context item through choose or start SetRingtoneService directly through start, and
 * each is followed by phone.settle so the work finishes before the checks. Results are read from
 * the copied files, the captured rows, RingtoneManager's default sounds and the broadcasts heard.
 */
package com.quaderio.kicauan_cucak_ijo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * Prefix shared by the service's actions and extra keys; names are made by appending to it, so
     * it ends with a dot.
     */
    private static final String SERVICE = "com.quaderio.kicauan_cucak_ijo.SetRingtoneService.";

    /**
     * Robolectric's own "media" provider is the scoped MediaStore of apps targeting 29+, which
     * refuses a _data path; this app targets 28, whose MediaStore takes one. The stand-in keeps
     * the rows it is given and answers row ids 1, 2, ...
     */
    public static class Media extends ContentProvider {
        /**
         * Each inserted ContentValues, in order; tests read rows straight from this list.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so two inserts return ids 1 and 2 appended to
            // the uri they were made on.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private Phone phone;
    private Audio618774 a;
    private Media media;
    /**
     * Broadcasts in the order received; tests index into it, so the answer to a second start is
     * heard.get(1).
     */
    private final List<Intent> heard = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // The copies go to external public directories, so external storage is reported mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before the screen starts, so every insert made in a test lands in media.rows.
        media = Robolectric.setupContentProvider(Media.class, "media");
        phone = new Phone();
        // Only these two actions are kept, so heard stays empty when the service reports nothing.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        a = phone.launch(Audio618774.class).get();
    }

    /** The row's context item: group 1/2/3 for ringtone/notification/alarm, id the track. */
    private void choose(int group, int track) {
        // The item id is the track index and the group is the sound kind, as onContextItemSelected
        // reads them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        // Lets the work that the selection starts run before the caller checks its results.
        phone.settle();
    }

    private Uri sound(int type) {
        // Null when no default of that type has been set during the test.
        return RingtoneManager.getActualDefaultRingtoneUri(phone.app, type);
    }

    /**
     * Where a copied track is expected: the named public directory of external storage.
     */
    private File copy(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /**
     * Sets the write-settings app op for this app: MODE_ERRORED makes the screen ask through a
     * dialog, and MODE_ALLOWED lets it carry on.
     */
    private void setCanWrite(int mode) {
        phone.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), phone.app.getPackageName(), mode);
    }

    @Test
    public void alarmSoundOfAnAssetTrackIsCopiedAndSet() throws Exception {
        // Storage is granted up front, so no permission request interrupts the flow.
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Group 3 with track 0: the first track, an asset, as the alarm sound.
        choose(3, 0);

        File file = copy(Environment.DIRECTORY_ALARMS, "kicau_pagi.wav");
        // The copy must match, byte for byte, the asset read from the source tree, relative to the
        // test run's working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio618774/kicau_pagi.wav")),
                Files.readAllBytes(file.toPath()));
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The title as the screen lists it, not the file name.
        assertEquals("Kicau Pagi", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default alarm is the row uri with id 1, from the only insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                sound(TYPE_ALARM));
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());
    }

    @Test
    public void writeSettingsGrantedOnTheSettingsScreenCarriesOn() {
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Write-settings is refused, so choosing the notification sound (group 2) for track 1
        // brings up a dialog.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        choose(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();

        // The dialog's positive button opened the write-settings screen for a result, with request
        // code 50; nothing is set until the result comes back.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(sound(TYPE_NOTIFICATION));

        // The result code passed is 0, so carrying on depends on the op now being allowed, not on
        // the code.
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, 0, null);
        phone.settle();
        assertTrue(copy(Environment.DIRECTORY_NOTIFICATIONS, "kicau_siang.wav").exists());
        // The copy landed in Notifications, and its row is flagged as a notification.
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                sound(TYPE_NOTIFICATION));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // Storage is not granted, so choosing makes the screen request it with request code 3.
        choose(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // The request is answered as denied; the checks that follow find no row, no default sound
        // and no broadcast.
        a.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        phone.settle();

        assertTrue(media.rows.isEmpty());
        assertNull(sound(TYPE_ALARM));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void liveStreamIsNotSet() {
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 3 is the live stream; it is refused with a toast, and no broadcast is heard.
        choose(3, 3);

        assertEquals("A live stream can't be set as the alarm sound",
                ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void ringtoneNeedsPhoneService() {
        shadowOf(phone.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A device without phone service: choosing ringtone (group 1) must be refused with a toast
        // even though storage is granted.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);

        assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
        assertNull(sound(TYPE_RINGTONE));
    }

    /**
     * A local file is copied like an asset; a track that can't be read gives ERROR and sets
     * nothing.
     */
    @Test
    public void serviceCopiesALocalFileAndReportsAMissingTrack() throws Exception {
        // A file with three known bytes in the app's private files directory, started with stream
        // type FILE.
        File local = new File(phone.app.getFilesDir(), "song.wav");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        // Its copy in Ringtones keeps the file's own name.
        start(new AudioItem("Song", local.getPath(), "", AudioItem.Stream.FILE), TYPE_RINGTONE);
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(copy(Environment.DIRECTORY_RINGTONES, "song.wav").toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                sound(TYPE_RINGTONE));

        // An asset path that doesn't exist in Audio618774: the service answers ERROR with a
        // message.
        start(new AudioItem("Gone", "gone.wav", "", AudioItem.Stream.ASSET), TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", heard.get(1).getAction());
        assertEquals("Unable to set the alarm sound", heard.get(1).getStringExtra(SERVICE + "MESSAGE"));
        // Still only the row from the first start: the failed track added none.
        assertEquals(1, media.rows.size());
        assertNull(sound(TYPE_ALARM));
    }

    private void start(AudioItem item, int type) {
        // The three extras the service reads: the track, the assets folder it is looked up in, and
        // the RingtoneManager type.
        phone.app.startService(new Intent(phone.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio618774")
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        phone.settle();
    }
}
