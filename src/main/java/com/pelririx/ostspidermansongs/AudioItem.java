/*
 * A plain, publicly mutable record of one track that can travel in intents as a Parcelable.
 * Identity rests on the uri alone, and the shared EMPTY instance never matches anything, not even
 * itself. The type drives the other checks: only ASSET counts as an asset, only FILE can be
 * downloaded, and every type except ASSET is shareable.
 */
package com.pelririx.ostspidermansongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset path relative to the playlist folder, or a URL),
 * its texts and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the track-types arrays name it. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track-types array ("asset", "file", "stream", "playlist"). */
        static TrackType fromName(String name) {
            // Matching ignores case, so "Stream" gives STREAM; a null or unknown name falls back
            // to ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * The constructor leaves artist, album and year null.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. Otherwise isSameTrack decides, and it is false when only b
        // is null.
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Example: two items with the same uri but different titles are the same track; an item
        // with a null uri is never the same as any item.
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file may go into the download cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The address is worth sharing when it is not inside the app. */
    public boolean isUriShareable() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must not be null when parcelled, because its name is written and later read back
        // with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order exactly: uri, title, description, artist, album,
            // year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
