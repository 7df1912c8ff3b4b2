/*
 * Holds a playlist's tracks and its navigation state. PlaylistBuilder gathers tracks from resource
 * arrays, fetching feed entries over HTTP, and build() makes the Playlist. moveToNext and
 * moveToPrevious walk a play order that is either list order or a shuffled permutation of indices,
 * and both go through trackAt and positionOf so the two modes share one path. toJson and fromJson
 * round-trip the fields, and PlaylistStore writes that JSON with a timestamp to an app-private
 * file. currentIndex is always -1 or a valid index, because items never changes after
 * construction.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with a current index, repeat and shuffle modes and the header fields
 * of its feed. The id is the builder's path, "folder/name"; asset tracks live under the folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user's next button; AUTOMATIC: the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public final String id;
    public final String folder;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String subtitle;
    public String copyright;
    public String artist;
    public String album;
    public PlaylistSource source;
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * toJson does not write this field, so a restored playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied from the builder at construction and never changed afterwards, so an index that is
     * valid once stays valid for the playlist's whole life.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE, made by shuffle(); null until then. */
    private List<Integer> order;

    private Playlist(PlaylistBuilder b) {
        id = b.path;
        // For example, id "podcasts/news" gives folder "podcasts", while a null id, an id without
        // a slash or an id whose only slash is at position 0 gives "".
        folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
        title = b.title;
        description = b.description;
        imageUrl = b.imageUrl;
        author = b.author;
        link = b.link;
        subtitle = b.subtitle;
        copyright = b.copyright;
        artist = b.artist;
        album = b.album;
        source = b.source;
        activityClassName = b.activityClassName;
        repeatMode = b.repeatMode;
        shuffleMode = b.shuffleMode;
        items = new ArrayList<>(b.items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no track current. */
    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) and setCurrentIndex(-2) both clear the current track
        // to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first index holding the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameTrack decides the match, so when a track appears twice every lookup returns
            // the first position.
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even a track whose url is null.
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** A new random play order for SHUFFLE; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) newOrder.add(i);
        // For example, 3 tracks give a permutation such as [2, 0, 1], meaning play-order position
        // 0 plays track 2.
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /** Under SHUFFLE, makes sure a play order over every track exists. */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // The order is rebuilt when none exists or its length differs from the track count, so it
        // always covers each index exactly once.
        if (order == null || order.size() != items.size()) shuffle();
        return true;
    }

    /** The index at a position of the play order. */
    private int trackAt(int position) {
        // With order [2, 0, 1], trackAt(1) is 0; under SEQUENTIAL the position itself comes back.
        return shuffled() ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // The inverse of trackAt: with order [2, 0, 1], positionOf(2) is 0.
        return shuffled() ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track of the play order. At the end, OFF stays and returns false; the
     * other modes wrap around. ONE_TRACK keeps the track on an AUTOMATIC advance.
     */
    public boolean moveToNext(AdvanceMode mode) {
        // An empty list has nothing to move to, so currentIndex stays -1.
        if (items.isEmpty()) return false;
        if (currentIndex == -1) {
            // With no current track, the first move goes to play-order position 0, in either
            // direction.
            currentIndex = trackAt(0);
            return true;
        }
        // Repeating one track keeps currentIndex on an automatic advance, but a MANUAL press still
        // moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC) return true;
        int position = positionOf(currentIndex) + 1;
        // Trace with 3 tracks under SEQUENTIAL and current index 2: position 3 is past the end.
        // OFF returns false and keeps 2, while ALL_TRACKS, or ONE_TRACK on a MANUAL press, wraps
        // to 0.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track; at the start OFF stays and returns false, the others wrap. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) return false;
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // There is no AdvanceMode here, so ONE_TRACK steps back and wraps just like ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        // Trace with 3 tracks and current index 0: position -1 makes OFF return false, and the
        // other modes wrap to position 2.
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) return false;
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The same playlist (same id), whatever tracks each copy holds. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists with null ids never count as the same.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same tracks in the same order. */
    public boolean sameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current track: nothing to carry over. */
    public boolean matches(Playlist other) {
        // Repeat and shuffle modes are not compared, so two playlists that differ only in mode
        // still match.
        return isSamePlaylist(other) && sameTracks(other) && other.currentIndex == currentIndex;
    }

    /** Playlists share no state between instances, so there is nothing to check. */
    static void checkState() {
    }

    /** True when an entry of the arrays is a feed, which only expansion turns into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // The loop stops at the shorter array, so a type listed beyond the last file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) tracks.put(item.toJson());
        // JSONObject.put with a null value removes the key, so null fields are left out, and
        // fromJson's optString with a null default reads them back as null. The shuffle order is
        // not saved, so a reloaded SHUFFLE playlist makes a new order.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link).put("subtitle", subtitle)
                .put("copyright", copyright).put("artist", artist).put("album", album)
                .put("source", source != null ? source.name() : null).put("activityClassName", activityClassName)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        PlaylistBuilder b = new PlaylistBuilder(o.optString("id", null), o.optString("title", null));
        b.description = o.optString("description", null);
        b.imageUrl = o.optString("imageUrl", null);
        b.author = o.optString("author", null);
        b.link = o.optString("link", null);
        b.subtitle = o.optString("subtitle", null);
        b.copyright = o.optString("copyright", null);
        b.artist = o.optString("artist", null);
        b.album = o.optString("album", null);
        // source is read only when present, and a name not in PlaylistSource throws
        // IllegalArgumentException, which PlaylistStore.open turns into FAILED.
        b.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
        b.activityClassName = o.optString("activityClassName", null);
        // repeatMode and shuffleMode are required, so a missing key throws JSONException.
        b.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        b.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) b.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        // Tracks are added to the builder directly and no feed is read, so failed stays false and
        // build() here never returns null.
        Playlist playlist = b.build();
        // Set after build because the constructor starts at -1; setCurrentIndex turns a stored
        // index that is out of range into -1.
        playlist.setCurrentIndex(o.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's files, with the time it was
     * written. A manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED value set by another thread is seen by begin and finish.
         */
        public volatile State state = State.PENDING;
        /** When the file was written (ms since the epoch), read by open. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A file that is there but holds no playlist. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            // begin refuses a cancelled store and otherwise marks it RUNNING.
            if (!begin()) return;
            String text;
            // A missing file throws out of open here, and the state is left at RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                // Reads the whole file into memory and decodes it as UTF-8, the encoding save
                // writes.
                text = bytes.toString("UTF-8");
            }
            try {
                JSONObject o = new JSONObject(text);
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o.getJSONObject("playlist"));
                finish(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
            }
        }

        /** The playlist that open read. */
        public Playlist readPlaylist(Context context) {
            // Returns whichever playlist the store holds, either the one given to the constructor
            // or the last one open read, and null when there is neither.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) return;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Writes a single object with timestamp and playlist keys, the same shape that
                // open expects.
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            // Reached only when the write succeeded; an IOException from the stream skips this
            // line and leaves the state at RUNNING.
            finish(State.FINISHED);
        }

        /**
         * The check and the set happen under the object's lock, as in finish.
         */
        private synchronized boolean begin() {
            if (state == State.CANCELLED) return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish(State end) {
            // A cancel that lands during a run wins, because the end state never overwrites
            // CANCELLED.
            if (state != State.CANCELLED) state = end;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). A feed
     * entry is fetched over HTTP and gives one track per enclosure; its channel fills the header
     * fields left empty. build() gives null when a feed could not be read.
     */
    public static class PlaylistBuilder {
        /**
         * Matches the first standalone run of four digits in a pubDate, which is its year field;
         * time parts like 10:00:00 have only two-digit runs, so they never match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        /**
         * Only these tags have their text kept. Any other start tag is skipped, except enclosure
         * and itunes:image, whose url comes from an attribute.
         */
        private static final List<String> TEXT_TAGS = Arrays.asList("title", "description", "link",
                "copyright", "url", "author", "pubDate", "itunes:author", "itunes:subtitle");

        public String path;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String subtitle;
        public String copyright;
        public String artist;
        public String album;
        public PlaylistSource source;
        public String activityClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Filled by addTracks in array order, with each feed entry expanding in place into its
         * items, then copied by the Playlist constructor.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel from another thread stops the loops in addTracks and readFeed at
         * their next check.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;
        /**
         * Set when a feed answered with a status other than 200, or when reading it failed without
         * a cancel; build then returns null.
         */
        private boolean failed;

        /**
         * Leaves path and title null, so the playlist's id is null and its folder is "" unless the
         * fields are set before build.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String path, String title) {
            this.path = path;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        /** Stops a running expansion at its next step; called from another thread. */
        public void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        public PlaylistBuilder loadTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            synchronized (this) {
                // Only the first call moves PENDING to RUNNING, and a cancelled builder stays
                // CANCELLED.
                if (state == PlaylistStore.State.PENDING) state = PlaylistStore.State.RUNNING;
            }
            // i runs over files, so trackTypes must be at least as long. titles and descriptions
            // may be shorter, in which case entry gives null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.FEED) {
                    // A feed's items are added at this point, so tracks follow the array order,
                    // with each feed's items in feed order.
                    readFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            null, null, null, type));
                }
            }
            synchronized (this) {
                // A cancel during the loop keeps CANCELLED; otherwise the builder ends FINISHED.
                if (state == PlaylistStore.State.RUNNING) state = PlaylistStore.State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // One failed feed makes the whole result null, even when other entries gave tracks.
            return failed ? null : new Playlist(this);
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        private void readFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200 marks the builder failed and adds no tracks from this
                // feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                Map<String, String> channel = new HashMap<>();
                Map<String, String> item = null;
                // The cancel check runs on every parse event, so a cancel stops mid-feed and the
                // header fields below are still filled from what was read.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // getName is null for text events, which fall through to the continue branch.
                    String tag = parser.getName();
                    // Closing an item hands its map to addFeedItem and resets item, so later tags
                    // go back to the channel map.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        addFeedItem(item, channel);
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        item = new HashMap<>();
                    } else if ("enclosure".equals(tag) || "itunes:image".equals(tag)) {
                        // Outside an item, tags land in the channel map, which later fills the
                        // header fields. An enclosure keeps its url attribute and itunes:image
                        // keeps its href.
                        keep(item != null ? item : channel, tag,
                                parser.getAttributeValue(null, "enclosure".equals(tag) ? "url" : "href"));
                    } else if (TEXT_TAGS.contains(tag)) {
                        // nextText reads up to the matching end tag, so the loop's next event
                        // comes after this element.
                        keep(item != null ? item : channel, tag, parser.nextText().trim());
                    }
                }
                // Fields set before expansion win, and only null ones take the channel's values.
                if (title == null) title = channel.get("title");
                if (description == null) description = channel.get("description");
                if (link == null) link = channel.get("link");
                if (copyright == null) copyright = channel.get("copyright");
                if (subtitle == null) subtitle = channel.get("itunes:subtitle");
                if (author == null) author = channel.get("itunes:author");
                // The channel's first url tag, the one inside its image element, is preferred over
                // itunes:image.
                if (imageUrl == null) imageUrl = channel.containsKey("url") ? channel.get("url") : channel.get("itunes:image");
            } catch (IOException | XmlPullParserException e) {
                // A failure that comes with a cancel does not mark the builder failed, so a
                // cancelled builder still builds from what was gathered.
                failed = !isCancelled();
            } finally {
                // Runs on every path, including the early return for a status other than 200.
                if (connection != null) connection.disconnect();
            }
        }

        /** The first value of a tag wins, so a channel's image title leaves its title alone. */
        private static void keep(Map<String, String> map, String tag, String value) {
            if (!map.containsKey(tag)) map.put(tag, value);
        }

        private void addFeedItem(Map<String, String> item, Map<String, String> channel) {
            // An item without an enclosure url adds no track, and neither does an item end with no
            // open item.
            String url = item != null ? item.get("enclosure") : null;
            if (url == null) return;
            // itunes:author is preferred over author for the track's artist, and the channel title
            // becomes the album.
            String itemArtist = item.containsKey("itunes:author") ? item.get("itunes:author") : item.get("author");
            // A missing pubDate gives an empty string, so find fails and the year is null.
            Matcher year = YEAR.matcher(item.containsKey("pubDate") ? item.get("pubDate") : "");
            items.add(new AudioItem(url, item.get("title"), item.get("description"), itemArtist,
                    channel.get("title"), year.find() ? year.group(1) : null, AudioItem.TrackType.FILE));
        }
    }
}
