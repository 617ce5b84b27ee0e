/*
 * Displays a playlist of audio tracks with playback controls and hands playback to a bound
 * AudioService and downloads to a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or loaded and expanded by the Audio618774_PlaylistManager service. That
 * service passes the result through its static current playlist and announces it with a local
 * broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers the
 * three receivers, and onStop undoes all of it, so service and broadcast callbacks only act
 * between those calls. Repeat and shuffle modes persist in SharedPreferences, and a per-track
 * context menu offers track info, downloads, sharing and setting a track as a ringtone,
 * notification or alarm sound.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to display audio items from playlist
 */
public class Audio618774 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * True when onCreate finds the track resource arrays expandable. In that case the playlist
     * comes from the manager service, is saved in onStop and is reloaded or re-expanded in
     * onRestart. Kept across recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity and queried by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Preferences file for the repeat and shuffle modes only. The list scroll position, player
     * state and current track go to getPreferences(), which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.quaderio.kicauan_cucak_ijo.AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * File name the playlist manager uses for every load, save and expand request sent from this
     * activity, so all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio618774_playlist.json";

    /**
     * Per-playlist cache data merged into the cache service as soon as it connects.
     */
    private static final String TRACK_CACHE_FILE = "Audio618774_cache.dat";

    /**
     * Key given to each PlaylistExpander built here, both for the manager's expand request and for
     * the directly built playlist in onCreate.
     */
    private static final String PLAYLIST_ID = "Audio618774/playlist_0";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; they carry the
     * track-info dialog state and pending fetch across recreation.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle keys for the refresh spinner, the refresh action, playlist expandability and the
     * title text, all restored in onCreate before the playlist source is chosen.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * -1 means not fetched yet. onCreate fills it from AppUtils, and it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int appColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone request waiting on a permission step, or -1 when none. Type 1, 2 and 3 mean
     * ringtone, notification and alarm; the same number is the context-menu group id and the
     * storage permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built or when the
     * refresh action is removed, and then showRefreshIcon records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK button and cancel
     * clear it; onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays; it is set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Uri of the last live stream whose metadata fetch failed; written from the task's error
     * callback, hence volatile. isNewHtml compares against it so a repeated info request for that
     * stream skips the network.
     */
    volatile String lastBadHtml;
    // These variables are so we can remember the track info even
    // if the dialog is dismissed
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value is saved in the bundle, and
     * onCreate treats it as a fetch to resume, which also makes the playlist load use a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel and onDestroy cancel it; showTrackInfo
     * and the file callback drop it when done.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the description in the track info dialog. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog, and reset to 0 for each
     * new info fetch.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Playlist shown in the list. It can be its own object or the very object the service holds,
     * when onServiceConnected finds both the same.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Placeholder tints until applyTheme replaces them from the theme or toolbar colour. Controls
     * get activeColor; the shuffle and repeat indicators start with inactiveColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Status bar colour received in onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Background cache reconciliation started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is set on connection; serviceBindPending is set as soon as bindService is
     * called. Together they stop onStart and playTrack from binding twice and make onStop unbind
     * even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Null until the service connects and again after onDestroy. Nearly every playback action
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Null until the cache connection arrives and after onStop. Context-menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Receivers are non-null only while registered; onStart creates and registers them if null,
     * and onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Gate both the context-menu entries and their handlers for ringtone, notification, alarm and
     * sharing. The menu share action depends only on shareVisible.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled by blinkTimer on each tick to flash the current time while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread. Background metadata callbacks post dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The "getting info"
     * dialog is also what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
     * both the playlist and the service are available, then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once the playlist and service are both ready. onCreate resets it to
     * false, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * Builds share text as the title, then the album, artist and year that are present inside
     * parentheses, then the uri if it is a URL, wrapped in the listening_to string. For example,
     * title "Song", album "B" and artist "A" give "Song (B, A)". With no title only the uri is
     * used, and a null item formats an empty string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A URL item also gets its uri appended after a space, so the shared text carries
                // a link.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                // Without a title there is no parenthesised part; the uri alone is used when it is
                // non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The request is stored first, because the rationale dialog callbacks and
     * onRequestPermissionsResult have only those fields to tell them which track and type to act
     * on.
     */
    private void setWithPermission(int type, int trackIndex) {
        // If we need external storage permission
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The system says a rationale is due, so explain first. OK requests the permission
                // with pendingType as request code; Cancel or dismissing the dialog drops the
                // pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup
                                        ActivityCompat.requestPermissions(Audio618774.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel: Do nothing.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                // See onRequestPermissionsResult() for handling of result
                ActivityCompat.requestPermissions(Audio618774.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission is already held: act at once and clear the pending request. Types other
            // than 1 to 3 do nothing.
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Let service do the work
        Intent intent = new Intent(
                "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.LOAD", null,
                this, Audio618774_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from metadata task callbacks, so it clears the task state at once and does the dialog
     * work through handler on the UI thread. The info fields are written before showDialog so
     * onPrepareDialog finds them filled.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Remove any running task
        trackInfoTask = null;
        pendingItem = null;
        // Switch to UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // Non-empty stream metadata: the song title is appended to the item title
                    // after a blank line, e.g. "Station", blank line, "Song". The Shoutcast block
                    // lists status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Shoutcast
                        String newLine = System.getProperty("line.separator");
                        title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += newLine + newLine + metadata.getSongTitle();
                        }
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // If no metadata, at least report the item title
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are cleared because stream metadata has none; the
                    // description still comes from the playlist item.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current drawable
     * and switches to the active tint; any other mode gets the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorId;

        // Update indicators
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, then redraws
     * the indicator, saves the mode to preferences and toasts the description when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {

        // Set our playlist (may be different from service's)
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Reshuffle our playlist if needed
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        // Set service's playlist
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its items differ from the local list.
            // When both share the same items, and possibly the same object, the local reshuffle
            // above already covered it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If playlists are not identical, reshuffle
                if ((playlist == null) || !audioPlaylist.hasSameItems(playlist)) {
                    audioPlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
     * gets the inactive tint, the other two the active tint, and an unknown mode gets the inactive
     * tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorId;

        // Update indicators
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, then to the local playlist, which can be a different object.
     * It then updates the indicator, saves the mode under PREFS_REPEAT_MODE and toasts the
     * description when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set our playlist info (not necessarily same as service)
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Both buttons share one click listener, so that listener must switch on `which`. Back or an
     * outside touch goes to cancelHandler instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(text).
                setPositiveButton(android.R.string.ok, handler).
                setNegativeButton(android.R.string.cancel, handler).
                setOnCancelListener(cancelHandler).
                create().show();
    }

    /**
     * The pause button shows only when playback is running and the service is playing this
     * activity's playlist; otherwise play shows. Buttons are looked up lazily because they live in
     * the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        // Change visibility, not enabled state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the file for this cache path exists on disk.
     * CacheSyncTask uses it to pin or unpin cache entries.
     */
    private boolean hasLocalFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null url or for the stream that most recently failed, so that stream's metadata
     * is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow the app to modify system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the pending request; Cancel
     * or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings screen
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.quaderio.kicauan_cucak_ijo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel: Do nothing.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping the service's current
     * track and playback state. If the service's list is neither equal to the old local list nor
     * the same playlist as the new one, it returns early and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetRandom();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // right playing or paused row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Use same object to avoid multiple and repeating Toasts
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means take the toolbar theme's primary colour as the active tint. The
     * inactive tint is the theme accent derived from it, or equals the active one when no toolbar
     * theme exists. Both tints are then applied to the player controls and texts.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.createThemeWrapper(this, themeId);
                color = ThemeUtils.getPrimaryColor(context);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.createThemeWrapper(this, themeId);
            inactiveColor = ThemeUtils.getAccentColor(context, activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request and hands the actual work to SetRingtoneService with the item,
     * playlist folder and RingtoneManager type. External storage must be mounted, the index must
     * be valid, live streams are refused, and a ringtone needs a device with telephony. Each
     * failure shows a long toast instead.
     */
    private void setTrackAs(final int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null);
                if (item != null) {
                    if (item.stream.isLive()) {
                        // Live streams can't be set
                        Toast.makeText(Audio618774.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Can set ringtone only on phones
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio618774.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaderio.kicauan_cucak_ijo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quaderio.kicauan_cucak_ijo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.quaderio.kicauan_cucak_ijo.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio618774.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio618774.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio618774.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and skipped silently when the controls layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the track locally, gives the playlist to the service and sends a play intent
     * carrying the index. The adapter lookup only checks that the index maps to an item.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null ?
                (AudioItem) listAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio618774.this,
                    audioService.getClass());
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Title view is looked up again on the next update
            titleView = null;
            // Binding with the play intent delivers onServiceConnected, which refreshes the
            // playback state, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types used here; any other type
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches the saved
     * bundle and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. The starting playlist carries the current key, modes and class name, and is published
     * through the manager's static slot before the service starts. The refresh spinner runs until
     * the PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        // Let service do the work
        Intent intent = new Intent(
                "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618774_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio618774_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618774_track_files);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618774_track_titles);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618774_track_descriptions);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618774_track_types);

        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Display wait
        showRefreshIcon();
    }

    /**
     * Creates the adapter on first use, later only swaps its playlist, then restores the saved
     * scroll position. It also consumes any pending auto-play once both playlist and service
     * exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            Audio618774.this, Audio618774.this, Audio618774.this, playlist,
                            R.layout.audio_list_row_audio618774);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore position
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is active, or paused on another playlist. The
            // request is cleared in every case, so it is tried at most once.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // If service is active, or paused with a different playlist
                if (audioService.isActive()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !isPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Preferences win: loadRepeatMode returns OFF when nothing is stored, so the playlist and
     * service fallbacks only apply when no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls the list to the first fully visible row saved by saveListPosition, or to 0 if none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, such as an empty list or no fully visible
     * row, is stored as 0. The playlist's playback state and current index are saved alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service holds the same
     * playlist. Seek, prev/next and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The runtime write-settings check exists from API 23 (M); earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio618774.this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE blocks
     * ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action to show progress. Before the menu exists the request is
     * remembered, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshIcon() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seek bar refresh while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Polls the service once a second while it plays. A position of -1 shows
                    // "0:00", and the chain stops by itself once isPlaying turns false.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Syncs the controls with the service. When no service is bound or it plays another playlist,
     * everything resets to "no track" and the list is redrawn. Otherwise it sets the seek range,
     * title and times, starts polling if playing, installs the seek listener and updates the
     * play/pause buttons.
     */
    private void refreshPlaybackState() {
        // Seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Update indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int dur = audioService.getDuration();
                seekBar.setMax(dur);
                // Keep other player's status text
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from getPosition means no usable position; the bar and time fall back to 0
                // and "0:00".
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String position = TimeFormatter.format(currentPosition);
                    setCurrentTime(position);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    String maxTime = TimeFormatter.format(duration);
                    setTotalTime(maxTime);
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it plays this playlist, but
                    // the time label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            // Seek only if this is the playlist being played
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist to save from its static slot, so it is published there before
     * the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.action.SAVE", null,
                Audio618774.this, Audio618774_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio618774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time view visible, since the blink may have left it hidden. Nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Timer for blinking current time when playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the current time between visible and invisible on each tick while paused.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Handles the AudioService binding: it stores the service, syncs the controls and blinks if
     * paused. It then reconciles playlists, adopting the service's list if it matches ours or
     * giving ours if the service has none, and finally runs any pending auto-play and refreshes
     * the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlaybackState();

            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // If playlists are identical, just point ours to theirs
            if ((playlist != null) && (audioService != null)) {
                // When the service holds a different, non-empty playlist neither side changes, so
                // the service keeps playing its own list.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.getSize() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.currentIndex = 0;
                        audioService.setAutoStart(false);
                        // Update playlist
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // No service playlist, or it's empty
                else {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Unlike refreshList, auto-play here does not check the service state before
                // playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it switches the cache service to "audio_cache.dat", merges this playlist's
     * cache file, then starts CacheSyncTask in the background to bring cache entries in line with
     * files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            cacheService.switchAudio("audio_cache.dat");
            cacheService.loadAndMerge(TRACK_CACHE_FILE);

            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field; onStop cancels it so it does not
            // run on after the services are unbound.
            cacheSyncTask.activity = Audio618774.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.quaderio.kicauan_cucak_ijo.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.STATE");
                    intent.getIntExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            // Preparing shows the new title and the pause button and resets the
                            // time to zero while the track loads.
                            if (audioService != null) {
                                String name = audioService.getNowPlayingText();
                                setTrackTitle(name);
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar and buttons and blanks the title, unless it
                            // already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackState();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time.
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }

                    // Redraw rows after any state change so per-row playing indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.quaderio.kicauan_cucak_ijo.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar to the position carried in the broadcast, defaulting to 0 when
                    // absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.quaderio.kicauan_cucak_ijo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTime(text);
                    }
                }
                else if ("com.quaderio.kicauan_cucak_ijo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, a real title is
                    // blanked unless no_track is already shown, matching the Stopped handling
                    // above.
                    String text = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.quaderio.kicauan_cucak_ijo.broadcast.TRACK_CHANGED".equals(action)
                        && "com.quaderio.kicauan_cucak_ijo.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches here; its message replaces the track title
                    // when present.
                    String msg = intent.getStringExtra("com.quaderio.kicauan_cucak_ijo.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaderio.kicauan_cucak_ijo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaderio.kicauan_cucak_ijo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts on playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the new
     * playlist, PLAYLIST_NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only update service if the service's playlist is the same as this
                boolean serviceSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so the user's saved modes override those stored
                // in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618774_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before it is shown.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save new playlist
                    savePlaylist();

                    // The service is given the new list when it had no playlist or was playing the
                    // old local one.
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }

                    refreshPlaybackState();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
                return;
            }

            // Start expanding playlist
            if ("com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist could be loaded, so rebuild it from the resource arrays;
                // expandPlaylist also shows the spinner.
                expandPlaylist();
                return;
            }

            if ("com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except no save is started here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio618774_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                hideRefreshIcon();
                return;
            }

            if (!"com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here. The STATUS extra must name a PlaylistStatus constant,
                // and only ERROR_EXPANDING acts, stopping the spinner.
                String status = intent.getStringExtra(
                        "com.quaderio.kicauan_cucak_ijo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Can't expand
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every track on a background thread: pinned flags against files
     * on disk, queued items against connectivity, and playing states against the service. It
     * returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio618774 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist localPlaylist = activity.playlist;
            if ((localPlaylist != null) && (activity.cacheService != null)) {
                // Both checks are taken once at the start and used for the whole pass.
                boolean isOnline = NetworkUtils.isOnline();
                boolean isConnected = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item is used as the
                    // comparison value for the current track.
                    boolean serviceSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (serviceSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.getSize();

                    for (int i = 0; (i < count) && !isCancelled(); i ++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            boolean isCurrentPlayingItem = item.matches(currentItem);

                            if (activity.cacheService.isCached(fromUrl)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUrl);
                                if (cacheItem.pinned) {
                                    // File no longer exists? Unpin cache item
                                    if (!(isOnline && activity.hasLocalFile(cacheItem.localPath))) {
                                        // A pinned entry is unpinned when offline or when its
                                        // local file is gone.
                                        activity.cacheService.setItemFlag(fromUrl, false);
                                        updated = true;
                                    }
                                }
                                // Not pinned. Make sure state is correct
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned if its file is
                                    // present and the device is online; otherwise it is reset to
                                    // NONE.
                                    if (isOnline && activity.hasLocalFile(cacheItem.localPath)) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Is this item queued?
                                if (isConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queued downloads are re-queued only when connected and only
                                    // for non-live streams.
                                    if (item.hasStream() && !item.stream.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                // If item is marked as playing but isn't, set it to stopped
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Entries marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    if (!serviceSamePlaylist || !isCurrentPlayingItem) {
                                        activity.cacheService.setItemStatus(fromUrl,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Match the cache state to the player state
                            if (serviceSamePlaylist && isCurrentPlayingItem) {
                                // The current item's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left as it is
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUrl,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                // No audio service
                else {
                    int count = activity.playlist.getSize();
                    for (int i = 0; (i < count) && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            if (activity.cacheService.isCached(fromUrl)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUrl);
                                // Without a service only the pinning pass runs; an entry that
                                // needs no change is skipped with continue, so updated stays false
                                // for it.
                                if (cacheItem.pinned) {
                                    if (isOnline && activity.hasLocalFile(cacheItem.localPath)) {
                                        continue;
                                    }
                                    // File no longer exists? Unpin it
                                    activity.cacheService.setItemFlag(fromUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.hasLocalFile(cacheItem.localPath)) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a redraw happens only when something
            // changed and the task was not cancelled.
            Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the write-settings screen. If the permission is now held
        // the pending request resumes through setWithPermission, which may still ask for storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    setWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * DIALOG_TRACK_INFO inflates the info view; OK or cancel clears showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the running
     * fetch, forgets the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int button) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it fills each section from the saved fields, hiding heading, rule and
     * text when a value is empty. For the progress dialog this is where the fetch starts, so
     * showing that dialog launches the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out the text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch by item kind: live streams use StreamMetadataTask, assets use
            // AssetMetadataTask on an asset file descriptor, and anything else uses
            // FileMetadataTask on the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String message, int errorCode) {
                                // The failing uri is remembered so the next request for it shows
                                // the dialog right away without metadata.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // This stream failed before: show the info with empty metadata at once.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // Copies the file's tags into the info fields, removes the progress dialog and
                // shows the info dialog.
                FileMetadataCallback callback = new FileMetadataCallback() {
                    @Override
                    public void onPostExecute(MetadataBundle bundle) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = bundle.trackName;
                        trackInfoAlbum = bundle.albumName;
                        trackInfoArtist = bundle.artistName;
                        trackInfoYear = bundle.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // An asset path is the playlist folder plus the uri, e.g. folder "sounds"
                        // and uri "a.mp3" give "sounds/a.mp3"; with no folder the uri is used
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio618774.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // No pending item, as after recreation with nothing to fetch: just close the progress
            // dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Share is shown as an icon action when shareVisible, otherwise removed. Refresh is kept only
     * when needRefreshAction, and a spinner requested earlier is started once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            // Show as action => show icon
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If we don't support playlist refresh, then remove this
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
     * It reads the auto-play request, then chooses the playlist source. When the manager is idle,
     * an expandable playlist is loaded through it and a plain one is built here from resources.
     * When the manager is busy, its broadcast supplies the playlist later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618774_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are specified in layout
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Each item in the list is a fixed size.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppUtils.getAppColor(this);
        }

        boolean startTrackInfo = false;

        // Restore non-config data (including variables set in showTrackInfo())
        if (bundle != null) {
            // Track info fields come back so an open info dialog can be refilled, and a saved
            // pendingItem means a fetch was in progress and is restarted.
            showingTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(BUNDLE_LAST_BAD_7_HTML);

            pendingItem = bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                startTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play track passed in the intent.
        // These variables are not stored in bundle
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If background service isn't loading or expanding the playlist
        if (!Audio618774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio618774_track_types, R.array.Audio618774_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when a track info dialog was showing or pending;
                // otherwise one day, 24*60*60*1000 = 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || startTrackInfo ?
                        0 : 24 * 60 * 60 * 1000L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_ID;
                expander = expander.withResources(this,
                        R.array.Audio618774_track_files,
                        R.array.Audio618774_track_titles,
                        R.array.Audio618774_track_descriptions,
                        R.array.Audio618774_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown right away.
                playlist = expander.build();
                refreshList();
            }
        }
        // Background service is refreshing playlist
        else {
            // On a fresh start the flags are computed here; after recreation the bundle already
            // supplied them.
            if (bundle == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio618774_track_types, R.array.Audio618774_track_files);
            }
            // Show progress only while the manager is expanding, not while it is just loading.
            if (Audio618774_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume control keys adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout nativeAdViewLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, nativeAdViewLayout);

        // Stores the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies text and button colors for current theme
        applyTheme(-1);
    }

    /**
     * The group id selects the action and the item id carries the track index, as added in
     * onCreateContextMenu. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int groupId = item.getGroupId();
        int index = item.getItemId();
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Get info about file
            case 6:
                // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
                // fetch for pendingItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads a non-live track and plays it when done. The PendingIntent for
            // AudioService carries the track index, playlist id, manager action prefix, title and
            // a pending load intent so the service can reload the playlist first.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) &&
                            audioItem.hasStream() && !audioItem.stream.isLive()) {
                        // Separate request codes keep the play and load PendingIntents from
                        // matching and replacing each other.
                        int requestCode = RequestCodes.nextCode();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent for the AudioService to play once the download completes
                        Intent pendingIntent = new Intent("com.quaderio.kicauan_cucak_ijo.audio.action.PLAY",
                                null, Audio618774.this, AudioService.class);
                        pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TRACK_INDEX", index);
                        pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618774_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TITLE", title);
                        }
                        // Lets the service reload the playlist if needed
                        Intent loadIntent = Audio618774_PlaylistManager.buildLoadIntent(Audio618774.this,
                                PLAYLIST_FILE);
                        pendingIntent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio618774.this, RequestCodes.nextCode(), loadIntent, 0));
                        PendingIntent pendingResult = PendingIntent.getService(
                                Audio618774.this, requestCode,
                                pendingIntent,
                                0);

                        // With the cache service bound it downloads directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the
                        // autoplay PendingIntent.
                        if (pendingResult != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingResult);
                            }
                            else {
                                Intent intent = new Intent("com.quaderio.kicauan_cucak_ijo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", true);
                                intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY_INTENT",
                                        pendingResult);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio618774.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, again only for non-live streams.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) &&
                            audioItem.hasStream() && !audioItem.stream.isLive()) {

                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.quaderio.kicauan_cucak_ijo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none bound nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the selected track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is playing this playlist and the index is
            // playable.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    audioService.currentIndex = 0;
                    audioService.setAutoStart(false);
                    String nextAction = audioService.getPauseAction();
                    Intent intent = new Intent(nextAction, null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    audioService.currentIndex = 0;
                    audioService.setAutoStart(false);
                    String nextAction = audioService.getStopAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Seeks back to the start when this playlist is playing, and sets the item's cache
            // priority to 0 whenever the cache service is bound; the list is redrawn if either
            // happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.currentIndex = 0;
                        audioService.setAutoStart(false);
                        // Seek to beginning
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getItemId(index), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getItemId(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.quaderio.kicauan_cucak_ijo.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Setting a sound needs two permissions: write-settings first, then storage inside
            // setWithPermission. The group id is passed as the type.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(groupId, index);
                    } else {
                        requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(groupId, index);
                    } else {
                        requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setWithPermission(groupId, index);
                    } else {
                        requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Shares the item's listening text as plain text; a missing playlist or item
                    // shows an error toast and shares nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio618774.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio618774.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return(true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // The service is not unbound here
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an options item is clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean foundAction;
        // Actions return true when handled; anything left false is passed on to the superclass.
        switch (item.getItemId()) {

            // There is no jump to the current track here; the user just sees the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio618774.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                foundAction = true;
                break;

            // The scroll position is saved before the list is rebuilt by the expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                foundAction = true;
                break;

            case R.id.repeat_mode_all:
                foundAction = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    foundAction = true;
                }
                break;

            case R.id.repeat_mode_off:
                foundAction = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    foundAction = true;
                }
                break;

            case R.id.repeat_mode_single:
                foundAction = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    foundAction = true;
                }
                break;

            case R.id.share:
                foundAction = true;

                String text = "";
                // Share text prefers the service's now-playing text plus the track URL, then the
                // local playlist's current item, and finally the app name when neither gives text.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // Not listening to anything
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                foundAction = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                foundAction = false;
                break;

            case R.id.stop:
                foundAction = true;
                if (audioService != null) {
                    String nextAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(nextAction, null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                foundAction = false;
                break;
        }

        return(foundAction || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, defaulting to
     * repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // For repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the pending type, so the granted type maps to its
                // RingtoneManager type; a denial does nothing.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, whether granted or not, including codes
        // passed to the superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Returning from the background re-syncs an expandable playlist: an EXPANDED status
            // expands again and a SAVED status reloads with a one-day max age of 86,400,000 ms.
            PlaylistStatus status = Audio618774_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only save if there is a task pending
        if (pendingItem != null) {
            // pendingItem is saved only while a fetch is running, so onCreate restarts exactly
            // that fetch.
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);

        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The description scroll offset is read from the live dialog view so it can be restored
        // after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View descView = trackInfoView.findViewById(R.id.scrollview);
            if (descView != null) {
                trackInfoScrollY = descView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio618774.this);

        // START action with player type 0. The pending flag keeps playTrack and later onStart
        // calls from binding a second time before the connection arrives.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.quaderio.kicauan_cucak_ijo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.quaderio.kicauan_cucak_ijo.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // All three receivers use the local broadcast manager, so only broadcasts from within this
        // app reach them, and only between onStart and onStop.
        if (audioServiceReceiver == null) {
            // Register our receiver for messages from the audio service
            IntentFilter intentFilter = new IntentFilter(
                    "com.quaderio.kicauan_cucak_ijo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_cucak_ijo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_cucak_ijo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_cucak_ijo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_cucak_ijo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register our receiver for messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quaderio.kicauan_cucak_ijo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaderio.kicauan_cucak_ijo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register our receiver for messages from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.quaderio.kicauan_cucak_ijo.Audio618774.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Bring the controls up to date right away; onServiceConnected refreshes again once the
        // service arrives.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only if playlist has resources that could change
        if (playlistExpandable &&
                !Audio618774_PlaylistManager.isSavingOrExpanding(this)) {
            // Save only when the playlist came from expandable resources and the manager is not
            // already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService was already called.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after the activity returns.
        titleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        // A status bar colour of -1 means none was given; otherwise it becomes the controls
        // background. The toolbar colour parameter, not the field, drives the control tints.
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts it at the locally selected track, or
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.quaderio.kicauan_cucak_ijo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service while it plays this playlist; otherwise they
                // only move the local selection and redraw the list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio618774.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio618774.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored; any other index starts playback of that row.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Menu entries use the group id as action and the track index as item id, which
        // onContextItemSelected decodes. Track info is offered only when the item exists, and
        // ringtone only on devices with phone service.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                String title = audioItem.title;

                menu.setHeaderTitle(title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // No ringtone setting for devices without phone service
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for the base activity to use.
        setContentView(R.layout.audio_main);
    }
}
