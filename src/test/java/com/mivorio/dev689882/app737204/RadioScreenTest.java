/*
 * Drives the radio screen end to end under Robolectric. setUp starts a StandInServer over
 * stubs/www and gives every MediaPlayer a one-minute track that is ready at once. It also routes
 * the screen's bind of AudioService to the single instance that ServiceHost runs, so the tests
 * read player state directly. Each test first calls open, which builds the activity and waits in
 * ServiceHost.await until the list holds three rows and playback has begun. Later steps alternate
 * user actions on views, menus and dialogs with await or idle on the main looper.
 */
package com.mivorio.dev689882.app737204;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import standin.StandInServer;

/** The radio screen as a user reaches it from the home screen, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Compared with item 0's url, with the current item after open and with the share text, so all
     * three checks depend on this exact address.
     */
    private static final String STREAM = "http://localhost:8389/station/stream";

    private Application app;
    /**
     * Runs AudioService and whatever it starts; its await loop is how every test waits for work on
     * other threads.
     */
    private ServiceHost host;
    private StandInServer server;
    /**
     * The one bound service instance, read from host after the bind, so the screen and the tests
     * see the same object.
     */
    private AudioService player;
    private ActivityController<Radio206661> controller;
    private Radio206661 radio;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Started before anything binds and stopped in tearDown, so each test gets a fresh server
        // on the same port.
        server = new StandInServer(new File("stubs/www"), StandInServer.DEFAULT_PORT).start();
        // The device: every track lasts a minute and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // The screen binds the player by intent: hand it the one AudioService the host runs.
        Intent bind = new Intent(app, AudioService.class);
        // host.bind creates the service on first contact and returns its onBind binder.
        // Registering that binder for this component makes Robolectric hand it to the screen's
        // bindService instead of building a second AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), host.bind(bind));
        // Valid only after the bind above: get reads ServiceHost's running map, and for a class
        // never started or bound the lookup is null and get throws a NullPointerException.
        player = host.get(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen and waits for the expanded list (the station and two shows) and the first play. */
    private void open(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so views are laid
        // out and the list can produce view holders.
        controller = Robolectric.buildActivity(Radio206661.class, intent).setup();
        radio = controller.get();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Three rows are the station plus two shows. Waiting on isPlaying as well means every test
        // starts with the first track playing. Tests that open directly pass a null intent
        // straight to buildActivity.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && player.isPlaying());
        // Moves the main looper clock 100 ms ahead, so posts delayed after playback starts have
        // run before the test reads views.
        idle(100);
    }

    /**
     * Unlike host.await, which only runs what is already due, this advances the paused looper's
     * clock; timed UI changes such as the elapsed time and its blinking need that.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return radio.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads the service's playlist rather than the adapter, so assertions check what the player
     * itself holds.
     */
    private AudioItem item(int index) {
        return player.getPlaylist().getItem(index);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextMenu(int row, String entry) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be on screen. The long click is expected to show an AlertDialog list.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched on their toString text, so the argument must equal the menu
            // label exactly.
            if (entry.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails at once instead of clicking nothing, so a renamed entry shows up here rather than
        // as a later timeout.
        throw new AssertionError(entry + " not in the menu");
    }

    /** Waits for the track info dialog (its text fields) to show. */
    private Dialog trackInfo() {
        // Waits until the latest dialog has a title_text view, so the context menu that was just
        // shown is not taken for the info dialog.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private Intent shared() {
        // Takes the next started activity off Robolectric's queue; the share must be the first
        // activity started since the last call, or the action check fails.
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void opensFromHomeShowsTheExpandedListAndPlaysTheFirstTrack() {
        // Starts at the home screen, so the test covers the entry that leads to the radio screen
        // as well as the screen itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(android.R.id.list);
        assertEquals("Radio", entries.getAdapter().getItem(0));
        shadowOf(entries).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest declares the activity the
        // home screen asks for.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        open(intent);

        assertEquals(STREAM, item(0).url);
        // Item 1 is a show served by the same server under the radio path, not the live stream.
        assertTrue(item(1).url.startsWith("http://localhost:8389/radio/"));
        assertEquals(STREAM, player.getCurrentItem().url);
        assertEquals("Mivorio Radio (live)", text(R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowIt() {
        open(null);
        // Row 1 is the first show; clicking it must make the player switch to item(1), which the
        // await below checks by identity.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.await(() -> player.isPlaying() && player.getCurrentItem() == item(1));
        // 2100 ms of looper time on the one-minute track makes the clock read 0:02; the extra 100
        // ms gives the timer tick a margin.
        idle(2100);
        assertEquals(item(1).title, text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        view(R.id.pause).performClick();
        // Pausing swaps the buttons: play becomes VISIBLE while pause becomes GONE.
        host.await(() -> player.isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // While paused, the elapsed time blinks: INVISIBLE after 500 ms and VISIBLE again after
        // another 500 ms, so these steps must keep this order and spacing.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.play).performClick();
        host.await(() -> player.isPlaying() && view(R.id.pause).getVisibility() == View.VISIBLE);
        view(R.id.stop).performClick();
        host.await(() -> player.isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
        // Unlike pause, stop resets the elapsed time to 0:00 and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track selected", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndKeepsTheModes() {
        open(null);
        // Shares first, while the live stream plays, so the text names the station and its stream.
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Radio (live) " + STREAM, shared().getStringExtra(Intent.EXTRA_TEXT));
        // Stopping here means no track is playing when goto_current_track is chosen at the end,
        // which is what produces the toast.
        shadowOf(radio).clickMenuItem(R.id.stop);
        host.await(() -> player.isStopped());

        // Fetched before the click: while loading, refresh shows an action view and removes it
        // when done, and that removal is the signal the test waits on.
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // Checked right after the click with no looper run in between, so the action view must be
        // set synchronously.
        assertNotNull(refresh.getActionView());
        host.await(() -> refresh.getActionView() == null);

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        // Both mode changes take effect on the service at once, before any refresh.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The modes are stored in the AudioActivity preferences file under these keys as enum
        // names; renaming either loses the saved modes.
        SharedPreferences modes = app.getSharedPreferences(
                "com.mivorio.dev689882.app737204.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The list built on refresh keeps the saved shuffle mode.
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.await(() -> refresh.getActionView() == null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        // With playback stopped there is no current track to go to, so a toast appears instead.
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsAFilesTagsAndSharesIt() {
        open(null);
        // Metadata is keyed by the exact DataSource the retriever will receive, so the url string
        // and the empty header map must match what the app passes.
        DataSource show = DataSource.toDataSource(item(1).url, new HashMap<>());
        addMetadata(show, METADATA_KEY_ARTIST, "Announcer");
        addMetadata(show, METADATA_KEY_ALBUM, "Evening shows");
        addMetadata(show, METADATA_KEY_YEAR, "2024");
        // For a show, the dialog takes the title from the playlist and the artist and year from
        // the file's tags, and hides the station status line.
        contextMenu(1, "Track info");
        Dialog info = trackInfo();
        assertEquals(item(1).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Announcer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Sharing from the context menu names that row's track, then an opening parenthesis before
        // the rest of the text.
        contextMenu(1, "Share track");
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        // The assertion message is the shared text itself, so a failure shows what was sent.
        assertTrue(text, text.startsWith("Listening to " + item(1).title + " ("));
    }

    @Test
    public void rotationKeepsTheStationStatusDialogAndItsScroll() {
        open(null);
        // Row 0 is the live station, so its info dialog shows the station status instead of tags.
        contextMenu(0, "Track info");
        Dialog info = trackInfo();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("The station is online"));
        ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 40);

        // recreate destroys and rebuilds the activity as a rotation does, passing saved state
        // along; the old radio reference is stale afterwards.
        controller.recreate();
        radio = controller.get();
        // Robolectric's activity keeps shown dialogs itself and restores none: show it again as
        // Activity.restoreManagedDialogs would (onCreateDialog, then onPrepareDialog).
        radio.showDialog(Radio206661.DIALOG_TRACK_INFO);
        // Lets the dialog show and restore its state before the status text and scroll offset are
        // read.
        idle(100);
        info = ShadowDialog.getLatestDialog();
        assertEquals(status, ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // Both the status text and the 40 px scroll offset set before rotation must come back
        // unchanged.
        assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
        assertEquals("Mivorio Radio (live)", text(R.id.track_title));
    }
}
