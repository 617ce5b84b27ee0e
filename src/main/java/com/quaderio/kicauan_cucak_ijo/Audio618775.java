package com.quaderio.kicauan_cucak_ijo;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second screen: its own playlist, loaded by Audio618775_PlaylistManager (and, the first
 * time, expanded from the Audio618775_track_* arrays and saved), as a list. Tapping a row shows
 * the track's info: DIALOG_GETTING_TRACK_INFO while its tags (or a live stream's status) are
 * read, then DIALOG_TRACK_INFO.
 */
public class Audio618775 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static final String PLAYLIST_FILE = "Audio618775_playlist.json";
    // The part before the '/' is the playlist's asset folder.
    private static final String PLAYLIST_ID = "Audio618775/playlist_0";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // The info dialog's rows, in the order of the fields they show.
    private static final int[] INFO_TEXT_IDS = {R.id.info_name, R.id.info_artist, R.id.info_album,
            R.id.info_composer, R.id.info_genre, R.id.info_path};
    private static final int[] INFO_ROW_IDS = {R.id.info_name_row, R.id.info_artist_row,
            R.id.info_album_row, R.id.info_composer_row, R.id.info_genre_row, R.id.info_path_row};

    String name;
    String artist;
    String album;
    String composer;
    String genre;
    String path;
    boolean infoLoaded;
    volatile String errorMessage;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private View loadingView;
    private StreamMetadataTask streamMetadataTask;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist yet: it is built from the arrays, and the manager saves it.
            if (Audio618775_PlaylistManager.BROADCAST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED
            playlist = Audio618775_PlaylistManager.getLoadedPlaylist();
            refreshList();
        }
    };

    /**
     * The getting-info dialog's loading indicator is hidden once the lookup is over.
     */
    void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The fields into the info views, a field without a value hiding its row. Before the info dialog
     * is first made there are no views: onPrepareDialog binds them then.
     */
    void bindTrackInfo() {
        if (trackInfoView == null) {
            return;
        }
        String[] fields = {name, artist, album, composer, genre, path};
        for (int i = 0; i < fields.length; i++) {
            boolean empty = fields[i] == null || fields[i].length() == 0;
            ((TextView) trackInfoView.findViewById(INFO_TEXT_IDS[i])).setText(fields[i]);
            trackInfoView.findViewById(INFO_ROW_IDS[i]).setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The info views show only once some info has been loaded (not so in an info dialog the
     * system restores after recreation: the fields are not kept).
     */
    void refreshView() {
        if (trackInfoView != null) {
            trackInfoView.setVisibility(infoLoaded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A live stream's status from its server (TrackMetadataCallback): the stream's title, with
     * the song playing on a line below it when the server names one.
     */
    void applyMetadata(AudioItem item, StreamMetadata metadata) {
        streamMetadataTask = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        hideLoading();

        name = item.title;
        if (metadata.getSongTitle().length() > 0) {
            name += System.getProperty("line.separator") + metadata.getSongTitle();
        }
        artist = "";
        album = "";
        composer = "";
        genre = "";
        path = item.uri;

        bindTrackInfo();
        infoLoaded = true;
        refreshView();
        showDialog(DIALOG_TRACK_INFO);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio618775_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        IntentFilter intentFilter = new IntentFilter(Audio618775_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(Audio618775_PlaylistManager.BROADCAST_NOT_LOADED);
        intentFilter.addAction(Audio618775_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, intentFilter);

        // The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED the first time
        startService(Audio618775_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /**
     * The manager expands the playlist it holds, so it is first handed an empty one that carries
     * the key (and so the asset folder).
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), PLAYLIST_ID);
        Audio618775_PlaylistManager.setLoadedPlaylist(expander.build());

        Intent intent = new Intent(Audio618775_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio618775_PlaylistManager.class);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio618775_track_files);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio618775_track_titles);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio618775_track_descriptions);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio618775_track_types);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio618775_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio618774));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * A tap on a row shows its track's info.
     */
    @Override
    public void onItemClick(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) {
            return;
        }
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (item.stream.isLive()) {
            streamMetadataTask = new StreamMetadataTask(new TrackMetadataCallback(this, item)) {
                @Override
                protected void onPostExecute(StreamMetadata metadata) {
                    errorMessage = null;
                    super.onPostExecute(metadata);
                    // Without metadata the lookup ends here, with the message the callback kept
                    if (metadata == null) {
                        streamMetadataTask = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (errorMessage != null) {
                            Toast.makeText(Audio618775.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
            streamMetadataTask.execute(item.uri);
        } else {
            readTrackInfo(item);
        }
    }

    /**
     * Rows have no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
    }

    /**
     * Reads the item's tags on a thread of its own and posts the outcome to the main thread:
     * TrackInfoCallback with the tags, TrackInfoFallbackRunnable when the file has none of them,
     * TrackInfoErrorRunnable when it can't be read. An asset is read through the playlist's folder.
     */
    private void readTrackInfo(final AudioItem item) {
        final String folder = playlist.folder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (item.isAsset()) {
                        AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(folder));
                        try {
                            retriever.setDataSource(descriptor.getFileDescriptor(),
                                    descriptor.getStartOffset(), descriptor.getLength());
                        } finally {
                            descriptor.close();
                        }
                    } else {
                        TrackInfoTask.setDataSource(retriever, item.uri);
                    }
                    String tagArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String tagAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String tagComposer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                    if (tagArtist == null && tagAlbum == null && tagComposer == null) {
                        outcome = new TrackInfoFallbackRunnable(Audio618775.this, item);
                    } else {
                        final TrackInfo info = new TrackInfo(orEmpty(tagArtist), orEmpty(tagAlbum),
                                orEmpty(tagComposer));
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                new TrackInfoCallback(Audio618775.this, item).onTrackInfo(info);
                            }
                        };
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    outcome = new TrackInfoErrorRunnable(Audio618775.this);
                } finally {
                    TrackInfoTask.release(retriever);
                }
                handler.post(outcome);
            }
        }).start();
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio618775_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                loadingView = new ProgressBar(this);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.getting_track_info)
                        .setView(loadingView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A live stream's query stops here
                                if (streamMetadataTask != null) {
                                    streamMetadataTask.cancel(true);
                                    streamMetadataTask = null;
                                }
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        })
                        .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            bindTrackInfo();
            refreshView();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio618775_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618775_activity_title);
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
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
