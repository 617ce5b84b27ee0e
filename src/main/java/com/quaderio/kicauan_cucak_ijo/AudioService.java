package com.quaderio.kicauan_cucak_ijo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, to be written (issue 5).
public class AudioService extends Service {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int currentIndex;

    static void notifyPlaylistLoaded(Playlist playlist) { }

    static void notifyPlaylistExpanded(Playlist playlist) { }

    Playlist getPlaylist() { return null; }

    void setPlaylist(Playlist playlist) { }

    void setAutoStart(boolean autoStart) { }

    PlaybackState getState() { return PlaybackState.Stopped; }

    AudioItem getCurrentItem() { return null; }

    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

    void setRepeatMode(Playlist.RepeatMode mode) { }

    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    boolean isActive() { return false; }

    boolean isPaused() { return false; }

    boolean isPlaying() { return false; }

    boolean isStreaming() { return false; }

    boolean hasTrack() { return false; }

    int getDuration() { return -1; }

    int getPosition() { return -1; }

    String getNowPlayingText() { return ""; }

    void seekTo(int millis) { }

    String getPlayAction() { return "com.quaderio.kicauan_cucak_ijo.audio.action.PLAY"; }

    String getPauseAction() { return ""; }

    String getStopAction() { return ""; }

    String getPrevAction() { return ""; }

    String getNextAction() { return ""; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
