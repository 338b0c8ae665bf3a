/*
 * Describes one playable track by uri, title, description and source kind, plus artist, album and
 * year that can be filled in later. Identity is by uri and type only. The parcel form writes all
 * seven values in a fixed order that CREATOR reads back.
 */
package com.mivorio.dev698257.app747228;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it travels in saved state and intent extras.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names in lower case are the values of the track_types arrays.
     */
    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Case-insensitive match on the constant name; anything unknown, null included, falls back
         * to FILE, so "Stream" gives STREAM and "radio" gives FILE.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return FILE;
        }
    }

    /**
     * empty() hands out this one shared instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    boolean isCacheable() {
        // For example an http FILE is cacheable, while an http STREAM or any ASSET is not.
        return type == Type.FILE && hasWebLink();
    }

    boolean hasWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same source and same kind. */
    boolean isSame(AudioItem other) {
        // Titles and tags are ignored; a null uri never matches, not even another null uri.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second item is handled inside isSame.
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads back in write order; the type string must be a constant's name, as
            // writeToParcel wrote it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
