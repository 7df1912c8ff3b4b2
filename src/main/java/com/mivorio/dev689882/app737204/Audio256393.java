package com.mivorio.dev689882.app737204;

/**
 * The second audio screen: Audio256394's screen over its own title, track arrays, row layout,
 * playlist and cache files, playlist manager and track info pieces ($16..$19).
 */
public class Audio256393 extends Audio256394 {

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

    @Override
    Playlist getManagerPlaylist() {
        return Audio256393_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio256393_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastInfoTask.OnShoutcastInfoListener newShoutcastInfoListener(AudioItem item) {
        return new Audio256393$16(this, item);
    }

    @Override
    TrackInfoTask.OnTrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio256393$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item) {
        return new Audio256393$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audio256393$19(this);
    }
}
