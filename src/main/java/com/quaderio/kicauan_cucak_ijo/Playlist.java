package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, its shuffle and repeat modes and the playback state
 * it was last seen in. A playlist is identified by its id and name (the key it was built under);
 * its asset folder is the part of the name before the last '/'.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL moves on whatever the repeat mode; COMPLETED follows the repeat mode.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random = new Random();

    String id;
    String name;
    String folder;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Resource ids of the arrays the tracks were expanded from, 0 when unknown. */
    int fileSource;
    int titleSource;
    int descriptionSource;
    int typeSource;
    /** Index of the current track, -1 when the playlist is empty. */
    int currentTrack;
    /** Playback position within the current track, in milliseconds. */
    int position;

    private final List<AudioItem> items;
    /** Play order while shuffling: a permutation of the item indexes. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        int slash = (name != null ? name.lastIndexOf('/') : -1);
        this.folder = (slash > 0 ? name.substring(0, slash) : "");
        this.currentTrack = (items.isEmpty() ? -1 : 0);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getSize() {
        return items.size();
    }

    /**
     * The key the cache knows the track by: its uri.
     */
    String getItemId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentTrack = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int at = positionInOrder(playOrder);
        currentTrack = playOrder[(at - 1 + playOrder.length) % playOrder.length];
        return true;
    }

    /**
     * Moves to the next track in play order. On completion ONE_TRACK stays on the track,
     * ALL_TRACKS wraps to the first and OFF ends at the last track, returning false. A manual
     * move always wraps. Returns whether there is a track to play.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int[] playOrder = playOrder();
        int next = positionInOrder(playOrder) + 1;
        if (next >= playOrder.length) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentTrack = playOrder[next];
        return true;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    void reshuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentTrack) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        order = new int[items.size()];
        int at = 0;
        if (isValidIndex(currentTrack)) {
            order[at++] = currentTrack;
        }
        for (int index : rest) {
            order[at++] = index;
        }
    }

    static void resetRandom() {
        random = new Random();
    }

    /**
     * The same playlist: the same id and name, whatever its tracks.
     */
    boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * The same tracks in the same order.
     */
    boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks.
     */
    boolean isEqualTo(Playlist other) {
        return this == other || (isSameAs(other) && hasSameItems(other));
    }

    /**
     * True when any track's type is not a packaged asset, so its details can change and the
     * playlist goes through the playlist manager.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Stream.forType(at(types, i), files[i]) != AudioItem.Stream.ASSET) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                reshuffle();
            }
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int positionInOrder(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentTrack) {
                return i;
            }
        }
        return -1;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int index) {
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Builds a playlist from the four string arrays of tracks (files, titles, descriptions and
     * track types). It can be cancelled from another thread while it reads or builds.
     */
    static class PlaylistExpander {
        private enum State { IDLE, READING, BUILDING, DONE, CANCELLED }

        String id;
        String key;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int fileSource;
        int titleSource;
        int descriptionSource;
        int typeSource;
        int currentTrack;
        int position;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.IDLE;

        PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        PlaylistExpander withResources(Context context, int filesId, int titlesId,
                                       int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            fileSource = filesId;
            titleSource = titlesId;
            descriptionSource = descriptionsId;
            typeSource = typesId;
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            moveTo(State.READING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        AudioItem.Stream.forType(at(types, i), files[i])));
            }
            return this;
        }

        Playlist build() {
            moveTo(State.BUILDING);
            Playlist playlist = new Playlist(id, key, new ArrayList<AudioItem>(tracks));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.typeSource = typeSource;
            playlist.setCurrentIndex(currentTrack);
            playlist.position = position;
            moveTo(State.DONE);
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isBuilding() {
            return state == State.BUILDING;
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. open() takes the file's
     * text and modified time, readPlaylist() parses it. The state can be set to CANCELLED from
     * another thread at any time; a cancelled file stays cancelled.
     */
    static class PlaylistFile {
        enum LoadState { NONE, OPENING, OPENED, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        volatile LoadState state = LoadState.NONE;
        long modifiedTime;

        private Playlist playlist;
        private String text;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be read leaves the
         * state FAILED.
         */
        void open(Context context, String filename) throws IOException {
            moveTo(LoadState.OPENING);
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                moveTo(LoadState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            modifiedTime = file.lastModified();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                return;
            }
            moveTo(LoadState.OPENED);
        }

        /**
         * Parses the text open() took; text that is not a playlist throws IOException.
         */
        Playlist readPlaylist(Context context) throws IOException {
            moveTo(LoadState.READING);
            try {
                JSONObject json = new JSONObject(text != null ? text : "");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.getString("uri"),
                            track.optString("description"),
                            AudioItem.Stream.valueOf(track.getString("stream")));
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    tracks.add(item);
                }
                playlist = new Playlist(json.getString("id"), json.getString("name"), tracks);
                playlist.folder = json.optString("folder");
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.fileSource = json.optInt("fileSource");
                playlist.titleSource = json.optInt("titleSource");
                playlist.descriptionSource = json.optInt("descriptionSource");
                playlist.typeSource = json.optInt("typeSource");
                playlist.setCurrentIndex(json.optInt("currentTrack"));
                playlist.position = json.optInt("position");
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
            moveTo(LoadState.READ);
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            moveTo(LoadState.WRITING);
            String json;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("uri", item.uri)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("stream", item.stream.name()));
                }
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("fileSource", playlist.fileSource)
                        .put("titleSource", playlist.titleSource)
                        .put("descriptionSource", playlist.descriptionSource)
                        .put("typeSource", playlist.typeSource)
                        .put("currentTrack", playlist.currentTrack)
                        .put("position", playlist.position)
                        .put("items", array)
                        .toString();
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e.getMessage(), e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveTo(LoadState.WRITTEN);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isOpening() {
            return state == LoadState.OPENING;
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        private synchronized void moveTo(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }
    }
}
