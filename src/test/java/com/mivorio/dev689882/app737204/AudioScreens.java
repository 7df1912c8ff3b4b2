/*
 * Shared fixture for the audio screen tests. The constructor routes the screen's bindService calls
 * for AudioService and AudioCacheService to binders from one ServiceHost. It also makes
 * Robolectric's media player report a one-minute track with a 100 ms prepare, and starts the
 * StandInServer on files under stubs/www; stop must be called after each test to free the server's
 * port. The other methods open a screen from the home list, forward start requests to the host,
 * and advance the main looper. They also read rows, texts, broadcasts and the track info dialog.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/**
 * Test helper for the audio screens (Audio256394 and Audio256393): opens one from the home screen
 * with the player and the cache running in a ServiceHost and the stand-in server up, and drives it.
 */
final class AudioScreens {
    static final String P = "com.mivorio.dev689882.app737204.";
    static final String TONE = "http://localhost:8389/files/tone-a440.ogg";
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost(app);
    final AudioService player;
    /**
     * Intent.FilterComparison compares action, data, type, component and categories, so a started
     * intent equal to a bound one is recognised even when it is a different object.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private StandInServer server;

    AudioScreens() throws Exception {
        // The screen binds the player and the cache: both run in the host.
        for (Intent intent : new Intent[] {new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            // Each intent is bound to the host's binder for it, so the screen's bindService call
            // reaches the service the host runs.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), host.bind(intent));
            binds.add(new Intent.FilterComparison(intent));
        }
        player = host.get(AudioService.class);
        // The device: every track lasts a minute and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        // The sample arrays name the stand-in server's own port.
        server = new StandInServer(new File("stubs/www"), StandInServer.DEFAULT_PORT).start();
    }

    void stop() {
        server.stop();
    }

    /** Opens the screen listed under this title on the home screen and waits for its list. */
    <T extends Audio256394> ActivityController<T> launch(Class<T> screenClass, String title) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Builds the screen from the intent the home click started; if no item matches the title,
        // nothing is clicked and that intent is null.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
        startedOnly();
        // The screen counts as ready once the RecyclerView has an adapter with at least one row;
        // idle(100) then lets the first track's 100 ms prepare finish.
        host.await(() -> rows(screen.get()).getAdapter() != null && rows(screen.get()).getAdapter().getItemCount() > 0);
        idle(100);
        return screen;
    }

    /** Robolectric lists bindService calls among the started services: drops those, starts the rest. */
    void startedOnly() {
        List<Intent> started = new ArrayList<>();
        // Draining the queue empties it, so the next call sees only the services started since
        // this one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Bind intents are skipped because the constructor already wired them up; only real
            // start requests reach host.start.
            if (!binds.contains(new Intent.FilterComparison(next))) started.add(next);
        }
        started.forEach(host::start);
    }

    static void idle(int millis) {
        // Advances the paused main looper's clock by millis and runs the posted work that falls
        // due within it; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static RecyclerView rows(Audio256394 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Audio256394 screen, int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // helper works only for rows on screen.
        return rows(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(Audio256394 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a view and lets the player act on what the screen sent it. */
    void click(Audio256394 screen, int id) {
        screen.findViewById(id).performClick();
        // The condition is already true; the await is there only so the host handles what the
        // click sent before the idle.
        host.await(() -> true);
        idle(100);
    }

    /** How many times this screen's playlist manager has broadcast this answer. */
    int broadcasts(String screen, String answer) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches actions such as P +
            // "Audio256393.PlaylistManager.broadcast.PLAYLIST_EXPANDED". Robolectric keeps every
            // broadcast of the test, so the count runs from setup.
            if (intent.getAction().equals(P + screen + ".PlaylistManager.broadcast." + answer)) n++;
        }
        return n;
    }

    String playing() {
        return player.getState() + " " + player.getNowPlayingText();
    }

    /** A saved list of a screen: a station, a stream without status page, a lost asset, a tagged file. */
    void savedList(String screen) throws Exception {
        // The id joins the screen name with its digits, since "Audio256394".substring(5) is
        // "256394". The file name is the one the screen's manager writes, so the next launch loads
        // this list.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(screen + "/playlist_737204_689882_" + screen.substring(5), "Saved")
                .addTracks(new String[] {"http://localhost:8389/station/stream", "http://localhost:8389/gone/stream",
                        "gone.ogg", TONE}, new String[] {"Station", "Gone", "Lost", "Tone A440"},
                        new String[] {"Live", "", "", "One second of A"}, new String[] {"stream", "stream", "asset", "file"})
                .build()).save(app, screen + "_playlist.json");
        // The data source is built from the url with an empty header map, the same form
        // StreamTrackInfoTask passes to setDataSource, so the shadow retriever finds the artist
        // tag for the Tone track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
    }

    /** Long-presses a row and picks the context menu's item of that title. */
    static void pick(Audio256394 screen, int index, String title) {
        row(screen, index).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks every item whose text equals the title; if none matches, nothing is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) menu.clickOnItem(i);
        }
    }

    /** Asks for a row's track info and waits for its dialog; returns its title, station and artist texts. */
    String info(Audio256394 screen, int index) {
        // Robolectric prepares a managed dialog only when it creates it (Android: on every show).
        screen.removeDialog(Audio256394.DIALOG_TRACK_INFO);
        pick(screen, index, "Track info");
        host.await(() -> screen.showingTrackInfo);
        return texts(screen);
    }

    static String texts(Audio256394 screen) {
        View view = screen.trackInfoView;
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.artist_text}) {
            TextView text = (TextView) view.findViewById(id);
            // A hidden view is written as "-", so "Gone|-|-|" means a title with no station text
            // and no artist.
            texts.append(text.getVisibility() == View.VISIBLE ? text.getText() + "|" : "-|");
        }
        return texts.toString();
    }

    /** Track info on the saved list, each step: station status, no status page (then not asked again), tags, failure. */
    void trackInfoSteps(Audio256394 screen) {
        // Row 0's station text comes from the StandInServer's status page for that station.
        assertEquals("Station\n\nTest Tone - 440 Hz|The station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps|-|", info(screen, 0));
        // A stream without a status page shows no station; asked again, it isn't queried.
        assertEquals("Gone|-|-|", info(screen, 1));
        assertEquals("http://localhost:8389/gone/stream", screen.lastFailedUrl);
        assertEquals("Gone|-|-|", info(screen, 1));
        // The second request for the failed url starts no task at all.
        assertNull(screen.trackInfoTask);
        assertEquals("Tone A440|-|Sine|", info(screen, 3));
        // An asset that can't be opened: a toast instead.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(screen, 2, "Track info");
        host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.showingTrackInfo);
    }
}
