/*
 * Describes one playlist track as a set of final strings plus a TrackType, and moves it between
 * components in two forms: JSON through toJson and fromJson, and Parcel through writeToParcel and
 * CREATOR. The type decides how the player reaches the track. The url together with the title
 * decides whether two items count as the same track.
 */
package com.mivorio.dev689882.app737204;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the screen's track types array.
 */
public class AudioItem implements Parcelable {

    /** The names used in the *_track_types arrays, in any case: asset, file, stream, feed. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on a web server; it can be downloaded to the cache. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An RSS feed; expanding the playlist turns it into the tracks of its enclosures. */
        FEED;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases with Locale.US, so " Stream" parses as STREAM whatever the
         * device's locale; a name outside the four constants makes valueOf throw
         * IllegalArgumentException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String url, String title, String description, String artist, String album,
            String year, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** An item that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file or stream on a server, as opposed to an asset. */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** Shared texts show the url of a live stream (the station's address). */
    public boolean isUrlVisible() {
        return type.isStream();
    }

    /** Same url and title. */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null urls and equal titles
        // count as the same track.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /**
     * A null first argument gives false, even when the second is null too.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    JSONObject toJson() throws JSONException {
        // org.json's put removes a key when given a null value, so a null artist, album or year is
        // left out of the object.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject o) throws JSONException {
        // optString with a null fallback turns a missing key back into null, matching toJson. The
        // type must be an exact constant name as written by name(), because this skips parse.
        return new AudioItem(o.optString("url", null), o.optString("title", null),
                o.optString("description", null), o.optString("artist", null), o.optString("album", null),
                o.optString("year", null), TrackType.valueOf(o.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes must match the order of the reads in CREATOR; the type is sent
        // as its name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
