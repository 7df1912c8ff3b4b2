/*
 * An AudioService subclass driven by action intents. onStartCommand maps each action string to a
 * playback method. play restarts a sound that is already playing from position 0. syncServiceState
 * moves to Active only once music-stream audio focus is granted. Source, position, buffering,
 * metadata and completion events get empty handlers.
 */
package com.mivorio.dev689882.app737204;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getAlternateSourceType() {
        return 2;
    }

    @Override
    final void syncServiceState() {
        // Switches to Active only when the audio focus of the music stream is granted. Calls made
        // while already Active do nothing.
        if ((this.serviceState != ServiceState.Active) &&
                (this.audioFocus != null) &&
                (this.audioFocus.request(AudioManager.STREAM_MUSIC))) {
            this.serviceState = ServiceState.Active;
        }
    }

    @Override
    protected final void onSourceChanged(String url) {}

    @Override
    protected final void onPositionChanged(String url, long position) {}

    @Override
    protected final void onBufferingStarted() {}

    @Override
    protected final void onBufferingEnded() {}

    @Override
    protected final void onMetadataChanged() {}

    @Override
    public final String getActionPlay() {
        // Each action getter returns the same string that onStartCommand compares against, so
        // intents built from these getters are dispatched.
        return "com.mivorio.dev689882.app737204.soundboard.action.PLAY";
    }

    @Override
    public final String getActionPause() {
        return "com.mivorio.dev689882.app737204.soundboard.action.PAUSE";
    }

    @Override
    public final String getActionStop() {
        return "com.mivorio.dev689882.app737204.soundboard.action.STOP";
    }

    @Override
    public final String getActionSkip() {
        return "com.mivorio.dev689882.app737204.soundboard.action.SKIP";
    }

    @Override
    public final String getActionRewind() {
        return "com.mivorio.dev689882.app737204.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unrecognised action, falls through to the return with no
        // change to playback.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev689882.app737204.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev689882.app737204.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs when the MediaPlayer has finished preparing. The state becomes Playing before the
        // notification is updated with the title followed by the playing label in parentheses, and
        // then shown.
        setPlayerState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onCompleted() {}

    @Override
    final void play(final Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if ((this.playerState == PlaybackState.Playing) && (this.playbackControls != null) && (this.playbackControls.supports(PlayerControl.Operation.SEEK_TO))) {
            this.playbackControls.seekTo(0);
        }
        super.play(intent);
    }

}
