package com.eltato.djsnaketakitaki;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset item's uri is a file name inside the playlist folder of the
 * app's assets; a remote item's uri is an http or https URL, a file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, read from the Audio441113_track_types strings. */
    public enum TrackType {
        FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "LIVE_STREAM" in any case is a live stream; anything else is a file. */
        static TrackType parse(String s) {
            return LIVE_STREAM.name().equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String broadcaster;
    public String city;
    public String state;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !isRemote();
    }

    boolean isDownloadable() {
        return isRemote();
    }

    /** The uri trimmed, without a trailing '/', and "" for null. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        uri = uri.trim();
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    /** Both items exist and their normalized uris match, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(broadcaster, other.broadcaster)
                && ObjectUtils.equal(city, other.city) && ObjectUtils.equal(state, other.state)
                && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(broadcaster);
        out.writeString(city);
        out.writeString(state);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.broadcaster = in.readString();
            item.city = in.readString();
            item.state = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
