package com.quaderio.kicauan_cucak_ijo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to hand it their playlist
 * and read its state, and start it with the actions below; it tells them what happens through
 * local broadcasts. The state is mirrored into the playlist's playbackState so a list can draw
 * the playing row.
 */
public class AudioService extends Service {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.quaderio.kicauan_cucak_ijo.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.quaderio.kicauan_cucak_ijo.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.quaderio.kicauan_cucak_ijo.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, so the playlist managers' worker threads can deliver playlists to it.
     * Only touched on the main thread.
     */
    private static AudioService instance;

    /**
     * The track a PLAY without TRACK_INDEX starts, as an index into the playlist handed over
     * last. A screen sets it to 0, the first track, each time it hands a playlist over.
     */
    public int currentIndex;

    private Playlist playlist;
    /**
     * The track the player is on. Kept apart from the playlist's cursor because a playlist taken
     * in step may not hold it, and a screen moves its cursor before it asks for a track.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean autoStart;
    /** The PLAYER_TYPE of the last PLAY, echoed in STATE_CHANGED. */
    private int playerType;
    /**
     * Set while a PLAY waits for the playlist manager to deliver the playlist it named.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist that finished loading, from a playlist manager's worker thread: taken in step
     * by the running service on the main thread.
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A playlist a manager has just expanded: Audio618775's manager hands over the expanded one.
     * Audio618774's hands over the one it had before, and taking that in step makes the screen
     * that then hands over the expanded one look the playing track up in it anew.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * The playlist a waiting PLAY named is played from its track; the same playlist as the one
     * held replaces it, staying on the track being played.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            playlist.setCurrentIndex(pendingTrackIndex);
            playCurrent();
        } else if (newPlaylist.isSameAs(playlist)) {
            if (currentItem != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(currentItem.uri));
            }
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player stays on its track: the playlist's cursor only decides what a later PLAY,
     * PREV, NEXT or completion plays, unless auto start is on.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (autoStart) {
                playCurrent();
            }
        }
    }

    /**
     * On, a playlist handed over starts playing its current track.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Busy with a track: preparing or playing it.
     */
    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.hasStream();
    }

    /**
     * A prepared track is loaded, so it has a duration and a position.
     */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0)
                ? currentItem.title : currentItem.uri;
    }

    /**
     * POSITION_CHANGED follows once the player has reached the new position.
     */
    void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex),
                    intent.getStringExtra(EXTRA_PLAYLIST_ID),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A playlist id the service does not hold is loaded first through the manager's LOAD
     * intent; takePlaylist plays the track once the manager delivers it. The paused track
     * resumes where it was.
     */
    private void play(int trackIndex, String playlistId, PendingIntent loadIntent) {
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        if (state == PlaybackState.Paused && AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playCurrent();
        }
    }

    /**
     * Opens the playlist's current track and prepares it; it starts once prepared. An asset
     * comes from the playlist's folder in the app's assets, anything else from its uri.
     */
    private void playCurrent() {
        AudioItem item = (playlist != null ? playlist.getCurrentItem() : null);
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(playerListener);
            player.setOnCompletionListener(playerListener);
            player.setOnSeekCompleteListener(playerListener);
            player.setOnErrorListener(playerListener);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The current track can't be played: the player is let go and ERROR names the track.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private final PlayerListener playerListener = new PlayerListener();

    /**
     * On completion the playlist moves on by its repeat and shuffle modes, or playback stops.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(PlaybackState.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playCurrent();
            } else {
                stop();
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }

        /**
         * Handled, so no completion follows.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    }
}
