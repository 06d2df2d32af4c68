/*
 * Describes one playable entry of a playlist and carries it between components. Two entries count
 * as the same when their type, uri and title all match, compared null-safely by isSameAs and
 * areSame. The Parcelable pair writes the seven fields in one fixed order and reads them back in
 * that same order.
 */
package com.galdaza.slowremix.dj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri of a bundled track is its file name in the playlist's asset
 * folder; the others are URLs.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        // A file bundled with the app, under the playlist's asset folder
        ASSET,
        // A file on a server
        REMOTE_FILE,
        // A live stream, such as a Shoutcast station
        LIVE_STREAM,
        // A playlist file (.m3u or .pls, bundled or remote) that expands into tracks
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty() to every caller, so all callers share this one object and a change made
     * through one caller is seen by all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return !isAsset();
    }

    boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Description, artist, album and year are ignored, so two entries that differ only in those
     * fields still match; TextUtils.equals treats two null uris or titles as equal.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Two nulls are the same through the identity test; a null first with a non-null second gives
     * false, and a non-null first with a null second fails inside isSameAs.
     */
    static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the values back in exactly this order, so adding or moving a field here
        // means changing createFromParcel the same way.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes as its enum name so that Type.valueOf can rebuild it; a null type would
        // throw here.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and filled in last because it is the seventh value
            // written; Type.valueOf throws when the name read is null or unknown.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
