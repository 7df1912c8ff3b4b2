/*
 * Plays a Playlist handed over through the binder, one AudioItem at a time, in a new MediaPlayer
 * for each track. load() releases the old player, picks the data source (asset, cached file or
 * network url), prepares asynchronously and starts playback once preparation ends. Actions arrive
 * as start-command intents, and every state change is mirrored into the playlist and broadcast
 * with the player type and current item. Audio focus is requested before playing and given back on
 * pause, stop and destroy, and a loss of focus pauses the player. While caching is enabled, the
 * service binds AudioCacheService and plays downloaded tracks from their cached paths.
 */
package com.mivorio.dev689882.app737204;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player the screens drive: they hand it a playlist through its binder and send it actions by
 * intent (com.mivorio.dev689882.app737204.audio.action.*); it plays the playlist's items through a
 * MediaPlayer and broadcasts its state, now-playing text, position, track changes and errors.
 */
public class AudioService extends Service {

    /** Playback state of the player; a playlist keeps the last one so its rows show it. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Active while the service holds the audio focus. */
    enum ServiceState { Inactive, Active }

    private static final String P = "com.mivorio.dev689882.app737204.";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The kind of screen or source driving the player (extra.PLAYER_TYPE), sent back with each state. */
    public int playerType;
    /**
     * Kept in step with playlist.playerState by setPlayerState; isPlaying, isPaused and isLoaded
     * all read it.
     */
    PlaybackState playerState = PlaybackState.Stopped;
    /**
     * Becomes Active only after a granted focus request; pause with abandonFocus, stop and a focus
     * loss set it back to Inactive.
     */
    ServiceState serviceState = ServiceState.Inactive;
    /** The audio focus; null outside onCreate..onDestroy. */
    AudioFocus audioFocus;
    /** The controls of the prepared track; null until it is prepared. */
    PlayerControl playbackControls;

    /**
     * A new instance is made for every load and freed by release(), so this is null before the
     * first track and after a stop.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True when the current non-asset track plays from its url rather than from a cached file; it
     * keeps its value after a stop, so isStreaming also checks isLoaded.
     */
    private boolean streaming;
    private boolean cacheEnabled;
    /**
     * Set asynchronously by cacheConnection after binding, so a load that starts before the
     * connection arrives streams from the network.
     */
    private CacheSession cache;
    private Notification notification;

    /** The PLAYER_TYPE of playlist items when the intent names none. */
    int getSourceType() {
        return 0;
    }

    /** The PLAYER_TYPE of a url handed by the URL action. */
    int getAlternateSourceType() {
        return getSourceType();
    }

    /** Asks for the audio focus before playing. */
    void syncServiceState() {
        // A refused request leaves serviceState unchanged, and playback goes on anyway.
        if (audioFocus != null && audioFocus.request(AudioManager.STREAM_MUSIC)) {
            serviceState = ServiceState.Active;
        }
    }

    /** A new track is loading. */
    protected void onSourceChanged(String url) {
        sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    protected void onPositionChanged(String url, long position) {
        sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", (int) position));
    }

    protected void onBufferingStarted() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_buffering) + ")");
        showNotification();
    }

    protected void onBufferingEnded() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    protected void onMetadataChanged() {
        sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    public String getActionPlay() {
        return P + "audio.action.PLAY";
    }

    public String getActionPause() {
        return P + "audio.action.PAUSE";
    }

    public String getActionStop() {
        return P + "audio.action.STOP";
    }

    /** The next track, by the playlist's repeat and shuffle modes. */
    public String getActionSkip() {
        return P + "audio.action.SKIP";
    }

    /** The previous track, by the playlist's repeat and shuffle modes. */
    public String getActionRewind() {
        return P + "audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = getSourceType();
        audioFocus = new AudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only keeps the service running for the screens that bind it.
        String action = intent != null ? intent.getAction() : null;
        if ((P + "audio.action.START").equals(action)) {
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        } else if ((P + "audio.action.PLAY").equals(action)) {
            play(intent);
        } else if ((P + "audio.action.PAUSE").equals(action)) {
            pause(true);
        } else if ((P + "audio.action.SKIP").equals(action)) {
            skip();
        } else if ((P + "audio.action.STOP").equals(action)) {
            stop();
        } else if ((P + "audio.action.REWIND").equals(action)) {
            rewind();
        } else if ((P + "audio.action.URL").equals(action)) {
            loadUrl(intent);
        } else if ((P + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((P + "audio.action.PLAY_IF_PAUSED").equals(action)) {
            resumeIfPaused(intent);
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first; setCacheEnabled(false) unbinds the cache service only if
        // it was bound.
        release();
        if (audioFocus != null) {
            audioFocus.abandon();
            audioFocus = null;
        }
        setCacheEnabled(false);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays item extra.TRACK_INDEX (default: the current one) of the playlist; the item already in
     * the player resumes where it is.
     */
    void play(final Intent intent) {
        // The player type is updated even when the call then returns early for lack of a playlist
        // or item.
        playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        // An index of -1, whether from the extra or from getCurrentIndex, is read as 0 in both
        // getItem and setCurrentIndex.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index == -1 ? 0 : index);
        if (item == null) {
            return;
        }
        // The current index is set before load() so that load reads the chosen item from the
        // playlist.
        playlist.setCurrentIndex(index == -1 ? 0 : index);
        // A prepared player that already holds the same url and title resumes from its position,
        // and onPrepared is called directly to broadcast Playing and refresh the notification. A
        // matching track that is still preparing has no controls yet, so it is loaded again from
        // the start.
        if (playbackControls != null && item.isSameTrack(currentItem)) {
            syncServiceState();
            if (!player.isPlaying()) {
                player.start();
            }
            onPrepared(player);
        } else {
            load();
        }
    }

    /** Pauses a playing track; abandonFocus also gives the audio focus back. */
    void pause(boolean abandonFocus) {
        // Only a playing track is paused, and a preparing one keeps preparing; focus is still
        // given back when asked, whatever the state.
        if (playerState == PlaybackState.Playing) {
            player.pause();
            setPlayerState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            showNotification();
        }
        if (abandonFocus && audioFocus != null) {
            audioFocus.abandon();
            serviceState = ServiceState.Inactive;
        }
    }

    /** A pause that keeps the audio focus, to be undone by PLAY_IF_PAUSED. */
    void pauseIfPlaying() {
        pause(false);
    }

    void resumeIfPaused(Intent intent) {
        // Only a paused player resumes, and a stopped or preparing one ignores the action. The
        // intent goes on to play, so a TRACK_INDEX in it can still pick another item.
        if (playerState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void skip() {
        // load runs only when moveToNext reports a move; otherwise the current track goes on as it
        // is.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
            load();
        }
    }

    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            load();
        }
    }

    void stop() {
        // The player is released before the Stopped broadcast, so a receiver that asks for the
        // position then gets -1. currentItem is kept, and stopSelf ends the service only once no
        // screen is still bound.
        release();
        nowPlayingText = "";
        setPlayerState(PlaybackState.Stopped);
        onMetadataChanged();
        if (audioFocus != null) {
            audioFocus.abandon();
        }
        serviceState = ServiceState.Inactive;
        stopForeground(true);
        stopSelf();
    }

    /** Plays the intent's data url on its own, in place of the playlist. */
    void loadUrl(final Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        // Builds a one-track playlist of type file whose title is the url's last path segment; for
        // example, a url ending in /show/part1.mp3 gets the title part1.mp3. This playlist
        // replaces the screen's playlist.
        Playlist single = new Playlist.PlaylistBuilder(url, uri.getLastPathSegment()).addTracks(new String[] {url},
                new String[] {uri.getLastPathSegment()}, new String[] {""}, new String[] {"file"}).build();
        single.setCurrentIndex(0);
        setPlaylist(single);
        playerType = getAlternateSourceType();
        load();
    }

    /** The player is prepared and started. */
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /** The track has ended: the next one plays as the repeat mode says, or the player stops. */
    protected void onCompleted() {
        // When moveToNext reports no move, stop() also ends the service.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            load();
        } else {
            stop();
        }
    }

    /** Loads the playlist's current item into a new player and prepares it. */
    private void load() {
        // Order matters here: the old player is released and currentItem is set before the
        // Preparing and TRACK_CHANGED broadcasts, so receivers get the new item. Focus is
        // requested before the new player exists.
        release();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = getTitle();
        setPlayerState(PlaybackState.Preparing);
        onSourceChanged(currentItem.url);
        onMetadataChanged();
        syncServiceState();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The second argument is false for streams and true otherwise; setting
                // playbackControls here is what makes getPosition, getDuration and seekTo return
                // live values instead of -1 or doing nothing.
                playbackControls = new PlayerControl(mp, !currentItem.type.isStream());
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and move on to the next track.
                fail();
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    onBufferingStarted();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onBufferingEnded();
                }
                // Buffering start and end only change the notification text; returning false
                // reports the info as not handled.
                return false;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // Asset urls are relative to the playlist folder: folder Music with url a.mp3
                // opens Music/a.mp3, and an empty folder opens a.mp3.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.url : currentItem.url;
                // openFd throws an IOException for a missing or compressed asset, and that ends in
                // fail().
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // Remote tracks stream unless the cache is bound and reports the url as
                // downloaded; in that case the player reads cache.getPath(url).
                streaming = cache == null || !cache.isDownloaded(currentItem.url);
                player.setDataSource(streaming ? currentItem.url : cache.getPath(currentItem.url));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Stops on a player error and broadcasts ERROR with a message naming the track. */
    private void fail() {
        // The message is built first; stop() then broadcasts Stopped before the ERROR broadcast
        // goes out.
        String message = getString(R.string.audio_error, getTitle());
        stop();
        sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        // The controls are cleared first, so getPosition and getDuration return -1 instead of
        // calling into a released player.
        playbackControls = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setPlayerState(PlaybackState state) {
        playerState = state;
        if (playlist != null) {
            // Mirrored into the playlist so that a screen holding only the playlist can show the
            // state in its rows.
            playlist.playerState = state;
        }
        sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", playerType).putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    void updateNotification(String text) {
        notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text).setOngoing(true).build();
    }

    void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground also posts the notification, and the service stays in the foreground
        // until stopForeground in stop or onDestroy.
        startForeground(NOTIFICATION_ID, notification);
    }

    /** The current item's title, or "". */
    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The text the screens show for the player: the loading track's title, "" once stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item in the player (the last one after a stop), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, or -1 until the track is prepared. */
    public int getPosition() {
        return playbackControls != null ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 until the track is prepared. */
    public int getDuration() {
        return playbackControls != null ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (playbackControls != null && playbackControls.supports(PlayerControl.Operation.SEEK_TO)) {
            playbackControls.seekTo(msec);
            onPositionChanged(currentItem.url, msec);
        }
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlaybackState.Stopped;
    }

    /** A track is in the player: preparing, playing or paused. */
    public boolean isLoaded() {
        return playerState != PlaybackState.Stopped;
    }

    /** The track plays from the network, not from the assets or the cache. */
    public boolean isStreaming() {
        return streaming && isLoaded();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** With the cache enabled, a track the audio cache has downloaded plays from its file. */
    public void setCacheEnabled(boolean enabled) {
        // Binding happens only on a change from off to on, and unbinding only from on to off, so
        // repeated calls never bind twice or unbind a service that is not bound.
        if (enabled && !cacheEnabled) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        } else if (!enabled && cacheEnabled) {
            unbindService(cacheConnection);
            cache = null;
        }
        cacheEnabled = enabled;
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The session is the service held by the binder's ServiceBinder, cast to CacheSession;
            // any other kind of binder leaves the cache null.
            cache = binder instanceof ServiceBinder ? (CacheSession) ((ServiceBinder<?>) binder).service.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** The audio focus of the music stream; a loss of it pauses the player. */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        /** Asks for the focus of the stream; true when granted. */
        boolean request(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // AUDIOFOCUS_GAIN asks for lasting focus, and only a GRANTED answer counts as true.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // All loss values are negative (loss, transient loss, loss with ducking), so each one
            // pauses the player without abandoning the focus; regaining focus does not resume
            // playback.
            if (focusChange < 0) {
                serviceState = ServiceState.Inactive;
                pauseIfPlaying();
            }
        }
    }
}
