package com.dorvezo.sia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (location relative to the playlist's audio folder), a
 * remote file or a live stream (location is its URL).
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String location;
    public Type type;

    public AudioItem(Type type, String location, String title, String description) {
        this.type = type;
        this.location = location;
        this.title = title;
        this.description = description;
    }

    /** A fresh item that stands for no track; it is the same as no real item. */
    public static AudioItem empty() {
        // An asset type with empty location and title, so isSameAs matches any other empty() item.
        return new AudioItem(Type.ASSET, "", "", "");
    }

    public boolean isRemote() {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded into the cache; a live stream has no end and cannot. */
    public boolean isDownloadable() {
        // Needs an http or https location; a LIVE_STREAM is never downloadable.
        return isRemote() && type != Type.LIVE_STREAM;
    }

    /** The same track: same location, type and title. */
    public boolean isSameAs(AudioItem other) {
        // description, album, artist and year are not compared.
        return other != null && type == other.type && equal(location, other.location) && equal(title, other.title);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    //----------------------------------------------------------------------------------------------
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's reads; a null type is written as a null
        // string.
        out.writeString(type != null ? type.name() : null);
        out.writeString(location);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Java evaluates arguments left to right, so location, title and description are read
            // in written order. An unknown type name throws IllegalArgumentException.
            AudioItem item = new AudioItem(type != null ? Type.valueOf(type) : null, in.readString(), in.readString(), in.readString());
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
