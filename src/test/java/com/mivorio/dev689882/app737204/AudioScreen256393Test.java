/*
 * Robolectric tests that the second audio screen, Audio256393, works through its own playlist
 * arrays, its own playlist manager broadcasts and its own saved-list file. AudioScreens does the
 * launching, the waiting and the reading of results. Each test gets a fresh AudioScreens, whose
 * constructor starts the StandInServer, and tearDown stops that server again.
 */
package com.mivorio.dev689882.app737204;

import static com.mivorio.dev689882.app737204.AudioScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The second audio screen from the home screen: its own arrays, playlist manager and track info pieces. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreen256393Test {
    private AudioScreens s;

    @Before
    public void setUp() throws Exception {
        s = new AudioScreens();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private Audio256393 launch() {
        return s.launch(Audio256393.class, "Podcasts").get();
    }

    @Test
    public void itsListComesFromItsArraysThroughItsManager() {
        Audio256393 screen = launch();
        assertEquals("Podcasts", screen.toolbar.getTitle());
        // Its asset, its remote file, and its feed expanded into the two episodes; the first track plays.
        PlaylistAdapter rows = (PlaylistAdapter) rows(screen).getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Tone E330 Part-2", rows.getItem(1).title + " " + rows.getItem(3).title);
        assertEquals("Playing Intro", s.playing());
        // No saved copy yet: its manager expanded the arrays and saved the list in its own file.
        assertEquals(1, s.broadcasts("Audio256393", "PLAYLIST_NOT_LOADED"));
        assertEquals(1, s.broadcasts("Audio256393", "PLAYLIST_EXPANDED"));
        assertEquals(1, s.broadcasts("Audio256393", "PLAYLIST_SAVED"));
        assertTrue(s.app.getFileStreamPath("Audio256393_playlist.json").exists());
        // The next launch loads that copy.
        launch();
        assertEquals(1, s.broadcasts("Audio256393", "PLAYLIST_LOADED"));
        assertEquals(0, s.broadcasts("Audio256394", "PLAYLIST_EXPANDED"));
    }

    @Test
    public void tapPlaysAndTheControlsDriveThePlayer() {
        Audio256393 screen = launch();
        row(screen, 1).performClick();
        // The await lasts until the player has switched tracks; the 100 ms idle then covers the
        // prepare time that AudioScreens gives every track.
        s.host.await(() -> "Tone E330".equals(s.player.getNowPlayingText()));
        idle(100);
        assertEquals("Playing Tone E330", s.playing());
        s.click(screen, R.id.next);
        assertEquals("Playing Part-1", s.playing());
        s.click(screen, R.id.prev);
        assertEquals("Playing Tone E330", s.playing());
    }

    @Test
    public void refreshExpandsItsListAgainThroughItsManager() {
        Audio256393 screen = launch();
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner stands in for the refresh item while the manager works, and it is removed
        // when the manager answers.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        s.host.await(() -> refresh.getActionView() == null);
        assertEquals(2, s.broadcasts("Audio256393", "PLAYLIST_EXPANDED"));
        assertEquals(4, rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void longPressShowsTrackInfoThroughItsPieces() throws Exception {
        // Saved before launch, so the screen loads this four-track list instead of expanding its
        // arrays.
        s.savedList("Audio256393");
        s.trackInfoSteps(launch());
    }
}
