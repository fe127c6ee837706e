/*
 * Describes a playlist track and carries it between components as a Parcelable. The uri decides
 * where a track comes from: without a scheme separator it is an asset, otherwise it is remote.
 * Together with the media type, that decides whether the track can be cached or shared. Identity
 * is the uri and title pair, so tracks that differ only in metadata count as the same.
 */
package com.lantevel.ilir7band;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a path relative to the playlist folder), a remote file
 * or a live stream (an http or https uri).
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as named in the playlist's track types array.
     */
    public enum MediaType {
        /** A file, played from start to end. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote playlist that expands into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @return The type named in a track types array: "stream", "playlist" or anything else for a file.
         */
        static MediaType fromName(String name) {
            if ("stream".equals(name)) {
                return STREAM;
            }
            return "playlist".equals(name) ? PLAYLIST : FILE;
        }
    }

    /**
     * empty() always returns this one instance, so every caller gets the same object and the same
     * fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE);

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return True if both are null, or both stand for the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared; description, media type, album, artist and year are
        // ignored.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    /**
     * @return True for a file packaged in the app's assets.
     */
    public boolean isAsset() {
        return !uri.contains("://");
    }

    /**
     * @return True for a remote file, which can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // A remote FILE or PLAYLIST item qualifies; a remote STREAM and any asset never do.
        return !isAsset() && !mediaType.isLiveStream();
    }

    /**
     * @return True if the uri means something to others, so it is added to shared text.
     */
    public boolean isShareable() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR exactly; the type travels as its
        // enum name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(mediaType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three strings and the type name
            // are read in the order writeToParcel wrote them. A type name that is not a constant
            // makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
