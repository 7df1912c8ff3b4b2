/*
 * Sets up the shared audio screen for one playlist. The constructor points the base class's fields
 * at this screen's name, playlist path, manager class and resource ids. The overrides send every
 * manager query to the static methods of Audio256393_PlaylistManager. The new* overrides build the
 * callbacks for track and stream lookups, and each callback wraps this activity and, where one is
 * given, the item. Those callbacks close the progress dialog and stop the refresh animation. Then
 * they fill the track info fields and open DIALOG_TRACK_INFO, record a failed stream url, or show
 * a toast.
 */
package com.mivorio.dev689882.app737204;

import android.widget.Toast;

/**
 * The second audio screen: Audio256394's screen over its own title, track arrays, row layout,
 * playlist and cache files, playlist manager and track info pieces (the classes below).
 */
public class Audio256393 extends Audio256394 {

    /**
     * Sets the inherited fields to this screen's values; the four track arrays each hold one
     * attribute (file, title, description, type) of the same tracks.
     */
    public Audio256393() {
        screen = "Audio256393";
        playlistPath = "Audio256393/playlist_737204_689882_256393";
        managerClass = Audio256393_PlaylistManager.class;
        titleRes = R.string.Audio256393_activity_title;
        rowLayout = R.layout.audio_list_row_audio256393;
        trackFiles = R.array.Audio256393_track_files;
        trackTitles = R.array.Audio256393_track_titles;
        trackDescriptions = R.array.Audio256393_track_descriptions;
        trackTypes = R.array.Audio256393_track_types;
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio256393_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio256393_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio256393_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio256393_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * getCurrentPlaylist and setCurrentPlaylist take no activity, so the current playlist is held
     * by the manager class and is the same for every instance of this screen.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio256393_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio256393_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory call makes a new callback bound to this activity and, where given, to the item
     * asked about, so a late answer still reports that item.
     */
    @Override
    ShoutcastInfoTask.OnShoutcastInfoListener newShoutcastInfoListener(AudioItem item) {
        return new ShoutcastInfoListener(this, item);
    }

    @Override
    TrackInfoTask.OnTrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Forwards a stream info result to showTrackInfo with the item it was asked for, and keeps the
     * url of certain failures.
     */
    static final class ShoutcastInfoListener implements ShoutcastInfoTask.OnShoutcastInfoListener {
        final Audio256393 outer;
        final AudioItem item;

        ShoutcastInfoListener(Audio256393 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Passes the chosen result and this item to the outer activity.
         */
        @Override
        public final void onInfoReady(ShoutcastInfo result) {
            this.outer.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int reason) {
            // Only these two reasons keep the stream url in lastFailedUrl. Every other reason is ignored.
            switch (reason) {
                default:
                    return;
                case ShoutcastInfoTask.ERROR_READ:
                case ShoutcastInfoTask.ERROR_NOT_STATUS:
                    break;
            }
            // Each such failure overwrites the url stored before; nothing here clears it.
            this.outer.lastFailedUrl = url;
        }
    }

    /**
     * Turns a tag lookup's result into the outer screen's track info fields and opens the info
     * dialog.
     */
    static final class TrackInfoListener implements TrackInfoTask.OnTrackInfoListener {
        final Audio256393 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first; the track info dialog shows only once every field is filled.
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.stopRefreshAnimation();
            this.outer.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            } else {
                // A null result blanks these fields, so values from an earlier track are not shown.
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            // Cleared on both paths. Title and description always come from the item.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackInfoViews();
            // The flag is set and the list rebound after the views are refreshed, and the dialog
            // is opened last.
            this.outer.showingTrackInfo = true;
            this.outer.bindPlaylistAdapter();
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoListener(Audio256393 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description when a lookup gives
     * nothing to show.
     */
    static final class NoTrackInfo implements Runnable {
        final Audio256393 outer;
        final AudioItem item;

        @Override
        public final void run() {
            // Same result as a null TrackInfo in TrackInfoListener. Here bindPlaylistAdapter runs before the fields
            // are set, not after.
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.stopRefreshAnimation();
            this.outer.bindPlaylistAdapter();
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackInfoViews();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }

        NoTrackInfo(Audio256393 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
    }

    /**
     * Ends a failed lookup with a long toast; the track info fields and showingTrackInfo keep
     * their earlier values.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio256393 outer;

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.stopRefreshAnimation();
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailure(Audio256393 outer) {
            this.outer = outer;
        }
    }
}
