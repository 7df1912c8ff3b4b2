/*
 * Tests the playlist managers, which are IntentServices, together with the Playlist model and its
 * JSON store. send starts one manager per test through Robolectric's ServiceController and records
 * its answers with a receiver registered on first use. await then idles the main looper until an
 * answer of the given name arrives. Two subclasses replace the managers' resources so that
 * string-array ids 1 to 4 read from the static arrays field, letting an expansion run over tracks
 * and feeds served by a StandInServer. The last tests call Playlist directly: shuffling, lookup by
 * track or address, and a save and read round trip.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String APP = "com.mivorio.dev689882.app737204.";
    /**
     * Extra names are shared by all managers; action and broadcast names are built per screen in
     * send.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /** The track arrays a manager reads in place of a screen's (files, titles, descriptions, types). */
    static String[][] arrays;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<? extends IntentService> manager;
    private StandInServer server;
    /**
     * Incremented for every startCommand, giving each start of the service its own id.
     */
    private int startId;

    /**
     * Exists only to swap in testArrays; the test starts it under the Radio206661 screen's names.
     */
    public static class RadioManager extends Radio206661_PlaylistManager {
        @Override
        public Resources getResources() {
            return testArrays(super.getResources());
        }
    }

    public static class Audio256393Manager extends Audio256393_PlaylistManager {
        @Override
        public Resources getResources() {
            return testArrays(super.getResources());
        }
    }

    /**
     * Keeps the base assets, metrics and configuration but answers getStringArray from arrays at
     * index id - 1, so the ids 1 to 4 sent by expand read files, titles, descriptions and types.
     */
    static Resources testArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
    }

    @After
    public void tearDown() {
        // Destroying the manager ends it between tests; only tests that call feed have a server to
        // stop.
        if (manager != null) manager.destroy();
        if (server != null) server.stop();
    }

    /** Starts the manager (once) and hands it the intent as Android does. */
    private void send(Class<? extends IntentService> cls, String screen, String action, Intent extras) {
        // Actions and broadcasts all start with the screen's own prefix, for example the
        // Radio206661 one for the radio manager.
        String prefix = APP + screen + ".PlaylistManager.";
        // Only a test's first call registers the receiver and creates the manager. Every later
        // intent goes to that same instance, and the filter covers only the first screen's names.
        if (manager == null) {
            IntentFilter filter = new IntentFilter();
            for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + answer);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
            // create runs onCreate only; each intent is then delivered through startCommand below.
            manager = Robolectric.buildService(cls).create();
        }
        // The extras are copied into a fresh intent whose action is the prefixed name.
        manager.withIntent(new Intent(prefix + "action." + action).putExtras(extras)).startCommand(0, ++startId);
    }

    /** Waits for the manager's broadcast of that name. */
    private Intent await(String answer) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before failing with the
        // broadcasts seen so far.
        for (int i = 0; i < 1000; i++) {
            // Registered receivers are called on the main looper, so it must be idled before the
            // list can hold the answer.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) {
                if (b.getAction().endsWith(".broadcast." + answer)) {
                    // The match is removed, so a second await for the same name returns the next
                    // one; the radio test's two ERROR awaits rely on this.
                    broadcasts.remove(b);
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + answer + " broadcast; got " + broadcasts);
    }

    private static Intent extras(String filename) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String filename) {
        // Ids 1 to 4 point into arrays through testArrays, and SAVE_AFTER_EXPANDING asks the
        // manager to save under the given file name once it has expanded.
        return extras(filename).putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist sample(int tracks) {
        String[] urls = new String[tracks];
        // Each address doubles as title and description. Types come from a fixed five-entry array,
        // and every call here asks for at most five tracks.
        for (int i = 0; i < tracks; i++) urls[i] = "http://localhost/" + i + ".mp3";
        return new Playlist.PlaylistBuilder("Test/list", "Sample").addTracks(urls, urls, urls,
                new String[] {"file", "stream", "asset", "file", "file"}).build();
    }

    /** A feed folder of the stand-in server, with n audio files. */
    private String feed(int n) throws Exception {
        // The episodes are empty files with spaces in their names. The returned address names
        // feed.rss inside that folder, and the expansion test expects one item per episode from
        // it.
        File folder = tmp.newFolder("casts");
        for (int i = 0; i < n; i++) new FileOutputStream(new File(folder, "episode " + i + ".mp3")).close();
        // Started once the files exist, serving the whole temporary root.
        server = new StandInServer(tmp.getRoot(), 0).start();
        return server.url("casts/feed.rss");
    }

    @Test
    public void audio256394ManagerSavesThenLoadsFreshStaleOrMissing() throws Exception {
        Class<Audio256394_PlaylistManager> cls = Audio256394_PlaylistManager.class;
        // The current playlist is static state on the manager class, and it is what SAVE writes.
        Audio256394_PlaylistManager.setCurrentPlaylist(sample(3));
        send(cls, "Audio256394", "SAVE", extras("a.json"));
        assertEquals("a.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Cleared so the three tracks can only come from the file.
        Audio256394_PlaylistManager.setCurrentPlaylist(null);
        send(cls, "Audio256394", "LOAD", extras("a.json"));
        await("PLAYLIST_LOADED");
        assertEquals(3, Audio256394_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio256394_PlaylistManager.getStatus(app));

        // 20 ms later the file is older than the 10 ms maximum age, so the load is refused as
        // STALE.
        Thread.sleep(20);
        send(cls, "Audio256394", "LOAD", extras("a.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A missing file reports NOT_FOUND, while a file holding only an empty object reports
        // ERROR_LOADING.
        send(cls, "Audio256394", "LOAD", extras("none.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        send(cls, "Audio256394", "LOAD", extras(noPlaylist()));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /** A file that is there but holds no playlist. */
    private String noPlaylist() throws Exception {
        // Written to the app's private files, where the managers look up file names.
        try (FileOutputStream out = app.openFileOutput("b.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes("UTF-8"));
        }
        return "b.json";
    }

    @Test
    public void radioManagerReportsAFileWithNoPlaylistAndACancelledExpansionOnce() throws Exception {
        Class<Radio206661_PlaylistManager> cls = Radio206661_PlaylistManager.class;
        send(cls, "Radio206661", "LOAD", extras(noPlaylist()));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A cancel that comes before the expansion has begun.
        Radio206661_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Radio206661/list", null).build());
        // The intents run in this order: CANCEL, EXPAND, then LOAD with an empty name. The
        // expansion is reported cancelled exactly once, and the empty-name load gives a second
        // ERROR rather than PLAYLIST_NOT_LOADED.
        send(cls, "Radio206661", "CANCEL", new Intent());
        send(cls, "Radio206661", "EXPAND", expand("r.json"));
        send(cls, "Radio206661", "LOAD", extras(""));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void radioManagerExpandsAFeedOverHttpThenSaves() throws Exception {
        String feedUrl = feed(2);
        // Three tracks: an asset, a stream whose type is written in capitals, and a feed that
        // expands into its two episodes, giving four items.
        arrays = new String[][] {{"intro.mp3", "http://localhost:1/live", feedUrl}, {"Intro", "Live", "Casts"},
                {"", "", ""}, {"asset", "Stream", "feed"}};
        Radio206661_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Radio206661/list", null).build());
        send(RadioManager.class, "Radio206661", "EXPAND", expand("r.json"));

        assertEquals("Radio206661/list", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Radio206661_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).type.isStream());
        AudioItem episode = playlist.getItem(3);
        assertEquals("episode 1", episode.title);
        // The episode's address is on the server, with the space in its file name percent-encoded.
        assertEquals(server.url("casts/episode%201.mp3"), episode.url);
        assertTrue(episode.isRemote() && !episode.type.isStream());
        // The title becomes casts, the feed folder's name, and the folder becomes the manager's
        // screen name.
        assertEquals("casts", playlist.title);
        assertEquals("Radio206661", playlist.folder);

        // The save follows the expansion because expand asked for it.
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Radio206661_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("r.json").isFile());
    }

    @Test
    public void audio256393ManagerCancelStopsARunningExpansion() throws Exception {
        // Twenty episodes and a server throttled to 100 bytes per second keep the expansion
        // running long enough to cancel it.
        arrays = new String[][] {{feed(20)}, {"Casts"}, {""}, {"feed"}};
        server.setBytesPerSecond(100);
        Audio256393_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio256393/list", null).build());
        send(Audio256393Manager.class, "Audio256393", "EXPAND", expand("c.json"));
        while (!Audio256393_PlaylistManager.isExpanding(app)) Thread.sleep(10);
        // Polls the manager's expanding flag, then lets the expansion run 300 ms more so the
        // cancel arrives in the middle of it.
        Thread.sleep(300);

        send(Audio256393Manager.class, "Audio256393", "CANCEL", new Intent());
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Cancelled before saving, so the file named for the save was never written.
        assertFalse(app.getFileStreamPath("c.json").exists());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = sample(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // The loop ends once moveToNext returns false; each index it reaches must not have been
        // seen before.
        while (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // All five indices appeared, so shuffle neither skipped nor repeated a track.
        assertEquals(5, played.size());
    }

    @Test
    public void indexOfFindsTheSameTrackOrTheUrl() {
        Playlist playlist = sample(3);
        AudioItem item = playlist.getItem(1);
        AudioItem retitled = new AudioItem(item.url, "Other", null, null, null, null, item.type);
        // indexOf matches on both address and title, so the equal copy is found and the retitled
        // one is not; indexOfUrl finds the retitled one by address alone.
        assertEquals(1, playlist.indexOf(new AudioItem(item.url, item.title, null, null, null, null, item.type)));
        assertEquals(-1, playlist.indexOf(retitled));
        assertEquals(1, playlist.indexOfUrl(retitled.url));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void jsonRoundTripKeepsTracksModesAndHeader() throws Exception {
        Playlist playlist = sample(3);
        playlist.author = "Author";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Author, repeat and shuffle modes and current index 2 are saved along with the tracks.
        new Playlist.PlaylistStore(playlist).save(app, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "p.json");
        Playlist read = store.readPlaylist(app);
        assertTrue(read.matches(playlist) && read.sameTracks(playlist));
        assertEquals(playlist.getItem(1).type, read.getItem(1).type);
        assertEquals("Sample", read.title);
        assertEquals("Author", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);

        // Overwrites the file with a header that has a timestamp but no playlist; open then marks
        // the store as failed, and readPlaylist returns null.
        try (FileOutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        store = new Playlist.PlaylistStore();
        store.open(app, "p.json");
        assertTrue(store.hasFailed());
        assertNull(store.readPlaylist(app));
    }
}
