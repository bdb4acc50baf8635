/*
 * Describes one playlist track and travels between components as a Parcelable; its Source decides
 * how the track is opened, whether it may be cached and whether its URL is shown. equals compares
 * all seven fields, while isSameItem compares only the URLs, ignoring case.
 */
package com.renvafen.maqaril1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. For ASSET items the url is a file name relative to the playlist's
 * folder in assets/; otherwise it is a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named by its entry in the track types array.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "remote" or "stream"; anything else is a remote file. */
        public static Source fromType(String trackType) {
            if ("asset".equalsIgnoreCase(trackType)) {
                return ASSET;
            }
            if ("stream".equalsIgnoreCase(trackType)) {
                return STREAM;
            }
            return REMOTE;
        }
    }

    public String title, description, url, artist, album, year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The empty item has a null URL, so isSameItem treats it as the same as any other item with a
     * null URL.
     */
    static AudioItem empty() {
        return new AudioItem(null, "", null, Source.REMOTE);
    }

    /**
     * Two nulls count as the same and one null as different; otherwise only the URLs are compared,
     * so items differing in title or tags still match.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.url == null ? b.url == null : a.url.equalsIgnoreCase(b.url);
    }

    /**
     * Locale.US keeps the lower-casing independent of the device locale; null maps to the empty
     * key, and surrounding spaces are trimmed first.
     */
    static String keyOf(String url) {
        return url == null ? "" : url.trim().toLowerCase(Locale.US);
    }

    boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files are cacheable; assets are already local and live streams have no end to
     * download.
     */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean showsUrl() {
        return source != Source.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && source == other.source
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, source, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, field for field.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The source travels as its enum name, with null kept as null.
        out.writeString(source != null ? source.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            // Source.valueOf throws IllegalArgumentException for a name that is not a Source
            // constant.
            AudioItem item = new AudioItem(url, title, description, source != null ? Source.valueOf(source) : null);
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
