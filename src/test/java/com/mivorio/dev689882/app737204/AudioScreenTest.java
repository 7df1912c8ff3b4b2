package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private static final String P = "com.mivorio.dev689882.app737204.";
    private static final String TONE = "http://localhost:8389/files/tone-a440.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private ServiceHost host;
    private StandInServer server;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(app);
        // The screen binds the player and the cache: both run in the host.
        for (Intent intent : new Intent[] {new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), host.bind(intent));
            binds.add(new Intent.FilterComparison(intent));
        }
        player = host.get(AudioService.class);
        // The device: every track lasts a minute and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        // The sample arrays name the stand-in server's own port; wait while another build holds it.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200)) {
            try {
                server = new StandInServer(new File("stubs/www"), StandInServer.DEFAULT_PORT).start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen from the home screen and waits for its list. */
    private ActivityController<Audio256394> launch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Audio".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        ActivityController<Audio256394> screen = Robolectric.buildActivity(Audio256394.class,
                shadowOf(home).getNextStartedActivity()).setup();
        startedOnly();
        host.await(() -> rows(screen.get()).getAdapter() != null && rows(screen.get()).getAdapter().getItemCount() > 0);
        idle(100);
        return screen;
    }

    /** Robolectric lists bindService calls among the started services: drops those, starts the rest. */
    private void startedOnly() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (!binds.contains(new Intent.FilterComparison(next))) started.add(next);
        }
        started.forEach(host::start);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView rows(Audio256394 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio256394 screen, int index) {
        return rows(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Audio256394 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a view and lets the player act on what the screen sent it. */
    private void click(Audio256394 screen, int id) {
        screen.findViewById(id).performClick();
        host.await(() -> true);
        idle(100);
    }

    private int broadcasts(String answer) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "Audio256394.PlaylistManager.broadcast." + answer)) n++;
        }
        return n;
    }

    private String playing() {
        return player.getState() + " " + player.getNowPlayingText();
    }

    @Test
    public void freshLaunchPlaysTheFirstTrackAndATapPlaysAnother() {
        Audio256394 screen = launch().get();
        // Two assets, a remote file, and the feed expanded into its two episodes.
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals("Episode-2", ((PlaylistAdapter) rows(screen).getAdapter()).getItem(4).title);
        assertEquals("Playing Chime", playing());
        assertEquals("Chime 0:00 1:00", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current)
                + " " + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        row(screen, 2).performClick();
        host.await(() -> "Tone A440".equals(player.getNowPlayingText()));
        idle(100);
        assertEquals("Playing Tone A440", playing());
        assertTrue(row(screen, 2).isActivated());

        // The seek bar moves the player and the time beside it.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
        assertEquals(3, player.getPosition() / 1000);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void controlsPauseBlinkResumeAndStepThroughTheList() {
        Audio256394 screen = launch().get();
        click(screen, R.id.pause);
        assertEquals("Paused Chime", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertEquals("Playing Chime", playing());
        click(screen, R.id.next);
        assertEquals("Playing Bell", playing());
        click(screen, R.id.prev);
        assertEquals("Playing Chime", playing());

        // With another list on the player, next and prev only move this list's selection.
        player.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 2).isActivated());
        assertEquals("Playing Chime", playing());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() {
        Audio256394 screen = launch().get();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, !off.equals(repeat.getColorFilter()));
        }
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

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> player.isStopped());
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Refresh expands the list again through the manager, with a spinner meanwhile.
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        int expanded = broadcasts("PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.await(() -> refresh.getActionView() == null);
        assertEquals(expanded + 1, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(5, rows(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** A saved list of this screen: a station, a stream without status page, a lost asset, a tagged file. */
    private void savedList() throws Exception {
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("Audio256394/playlist_737204_689882_256394", "Saved")
                .addTracks(new String[] {"http://localhost:8389/station/stream", "http://localhost:8389/gone/stream",
                        "gone.ogg", TONE}, new String[] {"Station", "Gone", "Lost", "Tone A440"},
                        new String[] {"Live", "", "", "One second of A"}, new String[] {"stream", "stream", "asset", "file"})
                .build()).save(app, "Audio256394_playlist.json");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
    }

    /** Long-presses a row and picks the context menu's item of that title. */
    private void pick(Audio256394 screen, int index, String title) {
        row(screen, index).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) menu.clickOnItem(i);
        }
    }

    /** Asks for a row's track info and waits for its dialog; returns its title, station and artist texts. */
    private String info(Audio256394 screen, int index) {
        // Robolectric prepares a managed dialog only when it creates it (Android: on every show).
        screen.removeDialog(2);
        pick(screen, index, "Track info");
        host.await(() -> screen.showingTrackInfo);
        return texts(screen);
    }

    private static String texts(Audio256394 screen) {
        View view = screen.trackInfoView;
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.artist_text}) {
            TextView text = (TextView) view.findViewById(id);
            texts.append(text.getVisibility() == View.VISIBLE ? text.getText() + "|" : "-|");
        }
        return texts.toString();
    }

    @Test
    public void longPressShowsTrackInfoStepByStepAndSharesTheTrack() throws Exception {
        savedList();
        Audio256394 screen = launch().get();
        assertEquals("Station\n\nTest Tone - 440 Hz|The station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps|-|", info(screen, 0));
        // A stream without a status page shows no station; asked again, it isn't queried.
        assertEquals("Gone|-|-|", info(screen, 1));
        assertEquals("http://localhost:8389/gone/stream", screen.lastBadHtml);
        assertEquals("Gone|-|-|", info(screen, 1));
        assertNull(screen.trackInfoTask);
        assertEquals("Tone A440|-|Sine|", info(screen, 3));
        // An asset that can't be opened: a toast instead.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(screen, 2, "Track info");
        host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.showingTrackInfo);

        pick(screen, 0, "Share track");
        assertEquals("Listening to Station http://localhost:8389/station/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheStatus() throws Exception {
        savedList();
        ActivityController<Audio256394> controller = launch();
        row(controller.get(), 2).performClick();
        host.await(() -> player.isStopped());
        assertEquals("Unable to play Lost", text(controller.get(), R.id.track_title));
        info(controller.get(), 3);

        Audio256394 screen = controller.recreate().get();
        startedOnly();
        host.await(() -> true);
        assertEquals("Unable to play Lost", text(screen, R.id.track_title));
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again itself; Robolectric keeps none across recreate.
        screen.showDialog(2);
        assertEquals("Tone A440|-|Sine|", texts(screen));
    }
}
