/*
 * Robolectric tests of the main audio screen, Audio256394, driven through AudioScreens against an
 * AudioService running in the service host and the StandInServer. They cover playback and the seek
 * bar, the transport buttons and the blinking paused time, and shuffle and repeat with their
 * persistence. They also cover the menu actions, long-press track info and rotation. Playback
 * state is read from the service itself, and screen state from views, toasts and started intents.
 */
package com.mivorio.dev689882.app737204;

import static com.mivorio.dev689882.app737204.AudioScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private AudioScreens s;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        s = new AudioScreens();
        // The same service instance that the screens bind to, taken once for direct checks.
        player = s.player;
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private ActivityController<Audio256394> launch() {
        return s.launch(Audio256394.class, "Audio");
    }

    @Test
    public void freshLaunchPlaysTheFirstTrackAndATapPlaysAnother() {
        Audio256394 screen = launch().get();
        // Two assets, a remote file, and the feed expanded into its two episodes.
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals("Episode-2", ((PlaylistAdapter) rows(screen).getAdapter()).getItem(4).title);
        assertEquals("Playing Chime", s.playing());
        // The "1:00" comes from the one-minute length that AudioScreens gives every track.
        assertEquals("Chime 0:00 1:00", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current)
                + " " + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Row 2 is the remote file. The await ends once the player has switched to it, and the
        // idle lets the 100 ms prepare finish.
        row(screen, 2).performClick();
        s.host.await(() -> "Tone A440".equals(player.getNowPlayingText()));
        idle(100);
        assertEquals("Playing Tone A440", s.playing());
        assertTrue(row(screen, 2).isActivated());

        // The seek bar moves the player and the time beside it.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // One right key press moves 3 s, a twentieth of the one-minute track. That matches the
        // seek bar's default key step if its range is the duration in milliseconds.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // idle(0) runs what the key press posted without advancing the clock.
        idle(0);
        assertEquals(3, player.getPosition() / 1000);
        assertEquals("0:03", text(screen, R.id.time_current));

        // A new screen that has its saved list before the player connects leaves the player as it is.
        Audio256394 again = Robolectric.buildActivity(Audio256394.class).create().start().get();
        // The receiver is called directly with the manager's PLAYLIST_LOADED action, so the saved
        // list arrives before any connection.
        again.new PlaylistManagerReceiver().onReceive(again, new Intent(P + "Audio256394.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        s.startedOnly();
        s.host.await(() -> true);
        assertEquals("Playing Tone A440", s.playing());
    }

    @Test
    public void controlsPauseBlinkResumeAndStepThroughTheList() {
        Audio256394 screen = launch().get();
        // click waits for the player to act and then lets 100 ms pass, so the state read next has
        // settled.
        s.click(screen, R.id.pause);
        assertEquals("Paused Chime", s.playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        s.click(screen, R.id.play);
        assertEquals("Playing Chime", s.playing());
        s.click(screen, R.id.next);
        assertEquals("Playing Bell", s.playing());
        s.click(screen, R.id.prev);
        assertEquals("Playing Chime", s.playing());

        // With another list on the player, next and prev only move this list's selection.
        player.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
        s.click(screen, R.id.next);
        s.click(screen, R.id.next);
        assertTrue(row(screen, 2).isActivated());
        assertEquals("Playing Chime", s.playing());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() {
        Audio256394 screen = launch().get();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The shuffle filter taken while shuffle is off serves as the "off" mark for both
        // indicators below.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Repeat cycles through one track, all tracks, then off. The repeat-one icon appears only
        // for the first, and the filter marks the first two as on.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, !off.equals(repeat.getColorFilter()));
        }
        // A fourth press starts the cycle again at ONE_TRACK, the state the relaunch below must
        // restore.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // The next launch shows the same modes, in the buttons and the menu.
        screen = launch().get();
        assertNotEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = screen.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void menuSharesStopsRefreshesAndTellsOfTheCurrentTrack() {
        Audio256394 screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop completes inside the host, so the test waits for the service and then lets the
        // screen show the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        s.host.await(() -> player.isStopped());
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Refresh expands the list again through the manager, with a spinner meanwhile.
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        // Taken as a baseline, because the launch has already expanded the list once.
        int expanded = s.broadcasts("Audio256394", "PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        s.host.await(() -> refresh.getActionView() == null);
        assertEquals(expanded + 1, s.broadcasts("Audio256394", "PLAYLIST_EXPANDED"));
        assertEquals(5, rows(screen).getAdapter().getItemCount());

        // After stop there is no current track to scroll to, and the screen reports that with a
        // toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTrackInfoStepByStepAndSharesTheTrack() throws Exception {
        s.savedList("Audio256394");
        Audio256394 screen = launch().get();
        s.trackInfoSteps(screen);

        // Row 0 is the station on the saved list; its share text names the track and its stream
        // url.
        pick(screen, 0, "Share track");
        assertEquals("Listening to Station http://localhost:8389/station/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheStatus() throws Exception {
        s.savedList("Audio256394");
        ActivityController<Audio256394> controller = launch();
        // Row 2 is the saved list's lost asset, so the player fails and stops, and the title shows
        // the failure.
        row(controller.get(), 2).performClick();
        s.host.await(() -> player.isStopped());
        assertEquals("Unable to play Lost", text(controller.get(), R.id.track_title));
        // Opens track info on row 3 so that there is dialog state to carry across recreate.
        s.info(controller.get(), 3);

        Audio256394 screen = controller.recreate().get();
        // The recreated screen binds again, and its start requests must reach the host before the
        // await.
        s.startedOnly();
        s.host.await(() -> true);
        assertEquals("Unable to play Lost", text(screen, R.id.track_title));
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again itself; Robolectric keeps none across recreate.
        screen.showDialog(Audio256394.DIALOG_TRACK_INFO);
        assertEquals("Tone A440|-|Sine|", texts(screen));
    }
}
