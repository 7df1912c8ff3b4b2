/*
 * Holds four text tags of a track and builds them from a MediaMetadataRetriever whose data source
 * is already set.
 */
package com.mivorio.dev689882.app737204;

import android.media.MediaMetadataRetriever;

/** A track's own tags; a field is null where the track has no such tag. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's source, or null when it has none of these. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the source lacks, which is how a missing tag ends
        // up null here.
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Returning null instead of an object with all fields null lets a listener detect "no
        // tags" with a single check.
        boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
        return none ? null : info;
    }
}
