/*
 * Drives the audio service under Robolectric through the same intents a screen sends, then checks
 * what it reports through broadcasts, getters and its foreground notification. Each test binds the
 * service through ServiceHost and hands it a three-track playlist: an asset, a remote file and a
 * live stream. It then sends actions such as play, pause and skip, with an optional track index.
 * idle advances the main looper's clock so the shadow media player's preparation delay, scheduled
 * errors and track ends take effect. Broadcasts pile up for the whole test, so helpers such as
 * states and last read the complete record in order.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name the service uses; AUDIO adds
     * the audio action namespace, so AUDIO + "START" names the start action.
     */
    private static final String P = "com.mivorio.dev689882.app737204.";
    private static final String AUDIO = P + "audio.action.";
    /**
     * The media info provider below makes only this address fail; every other source plays
     * through.
     */
    private static final String BAD = "http://localhost:8389/bad.mp3";

    private Application app;
    private ServiceHost host;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // The device: every track lasts 1 s and takes 100 ms to prepare; BAD fails 200 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 100);
            if (source.equals(DataSource.toDataSource(BAD))) {
                // The error fires 200 ms into playback, so a BAD track first gets through
                // preparing and playing before it fails, as errorsAreBroadcast expects.
                info.scheduleErrorAtOffset(200, 1, 0);
            }
            return info;
        });
        // Four parallel arrays with one entry per track: file, title, description and type. Index
        // 0 is an asset, 1 a remote file and 2 a live stream, and the tests pass these indices as
        // TRACK_INDEX.
        playlist = new Playlist.PlaylistBuilder("Soundboard/test", "Test").addTracks(
                new String[] {"beep.wav", "http://localhost:8389/b.mp3", "http://localhost:8389/live"},
                new String[] {"Beep", "B", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "file", "stream"}).build();
    }

    /** Binds the service as a screen does and hands it the playlist. */
    private AudioService bind(Class<? extends AudioService> type) {
        // host.bind returns the binder, whose service reference yields the running instance, so a
        // test can call the service's methods directly while also sending it intents.
        AudioService service = (AudioService) ((ServiceBinder<?>) host.bind(new Intent(app, type))).service.get();
        // Set right after binding so every test starts from this playlist; errorsAreBroadcast
        // swaps in another one the same way.
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative index adds no TRACK_INDEX extra, so actions such as pause, skip or stop act on
     * the current track.
     */
    private void send(Class<? extends AudioService> type, String action, int index) {
        Intent intent = new Intent(action, null, app, type);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        host.start(intent);
    }

    private static void idle(int millis) {
        // Advances the main looper's clock and runs every task due in that time; the media
        // player's prepare, error and completion events all fire there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gathers, in send order, every broadcast recorded for the application under the package's
     * broadcast name. Nothing is cleared between calls, so counts include all earlier broadcasts
     * of the test.
     */
    private List<Intent> sent(String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, in order. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : sent("STATE_CHANGED")) {
            // Only states after the first get a leading space, so two transitions read as
            // "Preparing Playing".
            states.append(states.length() > 0 ? " " : "").append(intent.getStringExtra(P + "extra.STATE"));
        }
        return states.toString();
    }

    private String last(String broadcast, String extra) {
        List<Intent> found = sent(broadcast);
        // Reads the extra as an Object and formats it with toString, so an int extra such as
        // SEEK_POSITION 300 compares as "300". With no matching broadcast, get(-1) throws.
        return found.get(found.size() - 1).getExtras().get(P + "extra." + extra).toString();
    }

    private static String notificationTitle(AudioService service) {
        // Title of the last notification the service passed to startForeground; it carries the
        // track title and the playing or paused state.
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString();
    }

    @Test
    public void playBroadcastsPreparingThenPlayingAndTheNowPlayingText() {
        // START is sent before binding and carries PLAYER_TYPE 3; the STATE_CHANGED broadcasts
        // later echo it back as "3".
        host.start(new Intent(AUDIO + "START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3));
        AudioService service = bind(AudioService.class);
        // Play only starts preparation. Until the 100 ms delay has passed, the state is Preparing
        // and the duration is -1, while the now-playing text is already set.
        send(AudioService.class, service.getActionPlay(), 0);
        assertEquals("Preparing", states());
        assertEquals("Beep", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Beep", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        idle(100);
        // The asset plays from the playlist's folder of the assets.
        assertEquals("Preparing Playing", states());
        assertEquals("3", last("STATE_CHANGED", "PLAYER_TYPE"));
        assertTrue(service.isPlaying() && service.isLoaded() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Beep (playing)", notificationTitle(service));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playback asked for audio focus on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);

        // Track 1 is a remote file. It prepares afresh, which adds a second Preparing Playing pair
        // and a second TRACK_CHANGED.
        send(AudioService.class, service.getActionPlay(), 1);
        idle(100);
        assertEquals("Preparing Playing Preparing Playing", states());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(2, sent("TRACK_CHANGED").size());
        assertTrue(service.isStreaming());
        // The seek broadcast goes out at once, but the position reads 300 only after idle(0) runs
        // the pending looper tasks.
        service.seekTo(300);
        assertEquals("300", last("POSITION_CHANGED", "SEEK_POSITION"));
        idle(0);
        assertEquals(300, service.getPosition());

        // A live stream has no position to seek to.
        send(AudioService.class, service.getActionPlay(), 2);
        idle(100);
        service.seekTo(300);
        // Still 1: the seek on the live stream sent no POSITION_CHANGED.
        assertEquals(1, sent("POSITION_CHANGED").size());
    }

    @Test
    public void pauseResumeAndStop() {
        AudioService service = bind(AudioService.class);
        send(AudioService.class, service.getActionPlay(), 1);
        idle(100);
        send(AudioService.class, service.getActionPause(), -1);
        assertTrue(service.isPaused());
        assertEquals("B (paused)", notificationTitle(service));
        int position = service.getPosition();
        // 300 ms of clock time pass while paused; an unchanged position shows playback really
        // halted.
        idle(300);
        assertEquals(position, service.getPosition());

        // Each conditional action applies only in its matching state, adding Playing, Paused,
        // Playing with no new Preparing.
        send(AudioService.class, AUDIO + "PLAY_IF_PAUSED", -1);
        send(AudioService.class, AUDIO + "PAUSE_IF_PLAYING", -1);
        send(AudioService.class, AUDIO + "PLAY_IF_PAUSED", -1);
        assertEquals("Preparing Playing Paused Playing Paused Playing", states());
        // A loss of the audio focus pauses; the same track then resumes where it was.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the focus listener the service registered, as the system would on a permanent loss
        // of focus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        // Playing the same index resumes without preparing again: isPlaying holds with no idle, at
        // the paused position.
        send(AudioService.class, service.getActionPlay(), 1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());

        // Stop unloads the track, clears the now-playing text, leaves the foreground and reports
        // position -1.
        send(AudioService.class, service.getActionStop(), -1);
        assertTrue(service.isStopped() && !service.isLoaded());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipAndRewindAtTheEndsFollowTheRepeatMode() {
        AudioService service = bind(AudioService.class);
        // For each mode, the expected index after skipping from the last track (2) and after
        // rewinding from the first (0). OFF stays put at both ends, while both repeat modes wrap
        // around.
        String[][] expected = {{"OFF", "2", "0"}, {"ALL_TRACKS", "0", "2"}, {"ONE_TRACK", "0", "2"}};
        for (String[] mode : expected) {
            service.setRepeatMode(Playlist.RepeatMode.valueOf(mode[0]));
            // No idle here: skip and rewind are checked while the chosen track is still preparing.
            send(AudioService.class, service.getActionPlay(), 2);
            send(AudioService.class, service.getActionSkip(), -1);
            // The mode name is the assertion message, so a failure names the mode.
            assertEquals(mode[0], mode[1], String.valueOf(playlist.getCurrentIndex()));
            send(AudioService.class, service.getActionPlay(), 0);
            send(AudioService.class, service.getActionRewind(), -1);
            assertEquals(mode[0], mode[2], String.valueOf(playlist.getCurrentIndex()));
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
        }
        // Away from the ends, skip and rewind under OFF move one track forward or back.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(AudioService.class, service.getActionPlay(), 0);
        send(AudioService.class, service.getActionSkip(), -1);
        assertEquals("B", service.getCurrentItem().title);
        send(AudioService.class, service.getActionRewind(), -1);
        assertEquals("Beep", service.getCurrentItem().title);
    }

    @Test
    public void completionMovesOnAsTheRepeatModeSays() {
        AudioService service = bind(AudioService.class);
        send(AudioService.class, service.getActionPlay(), 1);
        // 1150 ms = 100 ms to prepare B + 1000 ms of playback + 50 ms into the next preparation,
        // so completion has already moved on to Live.
        idle(1150);
        assertEquals("Live", service.getCurrentItem().title);
        // Another 1100 ms covers Live's preparation and full playback. With OFF on the last track,
        // completion stops instead of wrapping.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals("Preparing Playing Preparing Playing Stopped", states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.class, service.getActionPlay(), 2);
        // Under ALL_TRACKS, completing the last track wraps to index 0.
        idle(1150);
        assertEquals("Beep", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Beep still had about 1050 ms to play, so it completes within this idle; ONE_TRACK keeps
        // it current, and it is playing again by the end.
        idle(1200);
        assertEquals("Beep", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsAreBroadcast() {
        AudioService service = bind(AudioService.class);
        // Swapped in after binding: a remote file the provider makes fail, and an asset that the
        // test expects to fail at once.
        playlist = new Playlist.PlaylistBuilder("Soundboard/bad", "Bad").addTracks(new String[] {BAD, "missing.wav"},
                new String[] {"Bad", "Missing"}, new String[] {"", ""}, new String[] {"file", "asset"}).build();
        service.setPlaylist(playlist);
        send(AudioService.class, service.getActionPlay(), 0);
        // 300 ms: 100 ms to prepare, then the error scheduled 200 ms into playback.
        idle(300);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Bad", last("ERROR", "ERROR_MESSAGE"));
        // The asset fails without any idle, so its Preparing is followed directly by Stopped.
        send(AudioService.class, service.getActionPlay(), 1);
        assertEquals("Unable to play Missing", last("ERROR", "ERROR_MESSAGE"));
        assertEquals("Preparing Playing Stopped Preparing Stopped", states());
    }

    @Test
    public void urlPlaysOnItsOwn() {
        AudioService service = bind(AudioService.class);
        // The address travels as the intent's data rather than as an extra, and the service builds
        // a one-item playlist from it.
        host.start(new Intent(AUDIO + "URL", Uri.parse("http://localhost:8389/d.mp3"), app, AudioService.class));
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().size());
        assertEquals("http://localhost:8389/d.mp3", service.getCurrentItem().url);
    }

    @Test
    public void soundboardReplaysFromTheStart() {
        // bind takes the subclass, whose actions live under the soundboard namespace instead of
        // the audio one.
        AudioService service = bind(SoundboardService.class);
        String play = P + "soundboard.action.PLAY";
        assertEquals(play, service.getActionPlay());
        send(SoundboardService.class, play, 0);
        // 400 ms: 100 ms to prepare plus 300 ms of playback.
        idle(400);
        assertTrue(service.getPosition() >= 300);
        // Replaying the same sound restarts it at 0 at once; Playing is reported again with no new
        // Preparing.
        send(SoundboardService.class, play, 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals("Preparing Playing Playing", states());
        // PLAYER_TYPE reads 1 here, with no START intent sent in this test.
        assertEquals("1", last("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals("Beep (playing)", notificationTitle(service));
        // The soundboard stays on a finished sound and plays it again on request.
        idle(1000);
        send(SoundboardService.class, play, 0);
        idle(100);
        // Exactly 100 after 100 ms, so the replay started from 0 with no preparation delay.
        assertEquals(100, service.getPosition());
        send(SoundboardService.class, P + "soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
    }
}
