package com.quaderio.kicauan_cucak_ijo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its stream kind tells where the sound comes from: an asset packaged
 * with the app, a local file, a URL that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Stream {
        ASSET, FILE, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Names a track type of the _track_types arrays; an unknown or empty type is told from
         * the uri.
         */
        static Stream forType(String type, String uri) {
            if (type != null) {
                for (Stream stream : values()) {
                    if (stream.name().equalsIgnoreCase(type.trim())) {
                        return stream;
                    }
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return URL;
            }
            return (uri != null && uri.startsWith("/")) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Stream.ASSET);

    public String title;
    public String uri;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Stream stream;

    public AudioItem(String title, String uri, String description, Stream stream) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.stream = stream;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Played from the network, a URL or a live stream.
     */
    public boolean hasStream() {
        return stream == Stream.URL || stream == Stream.LIVE;
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return stream == Stream.ASSET;
    }

    /**
     * Where an asset track lies in the app's assets: in the playlist's folder, or at the top
     * when the folder is empty.
     */
    String getAssetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /**
     * The same track: the same uri.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Both null, or the same uri, title and stream kind.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b) && a.stream == b.stream
                && (a.title == null ? b.title == null : a.title.equals(b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.stream = Stream.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
