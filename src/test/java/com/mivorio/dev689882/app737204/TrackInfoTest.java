/*
 * Tests the background tasks behind track info and the ringtone service against a StandInServer
 * over a temporary folder, started with port 0. status runs a ShoutcastInfoTask and collects its
 * callbacks in heard. The tag test registers metadata or exceptions with Robolectric's media
 * retriever, keyed by data source, before running the stream and asset tasks. The ringtone test
 * starts SetRingtoneService through ServiceHost and checks its broadcasts, the content resolver's
 * inserts and the default sound settings. Every wait goes through ServiceHost.await, so callbacks
 * posted from worker threads reach the main looper.
 */
package com.mivorio.dev689882.app737204;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix for the service's extras, actions and broadcast extras; each use appends the bare
     * name.
     */
    private static final String RINGTONE = "com.mivorio.dev689882.app737204.SetRingtoneService.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ServiceHost host;
    private StandInServer server;
    /** What the listeners heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // URLs are always built with server.url, so no test spells out the port.
        server = new StandInServer(tmp.getRoot(), 0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a ShoutcastInfoTask for the stream url as the screens do; returns the info it ended in. */
    private ShoutcastInfo status(String url) {
        heard.clear();
        new ShoutcastInfoTask(new ShoutcastInfoTask.OnShoutcastInfoListener() {
            @Override
            public void onInfoReady(ShoutcastInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String badUrl, int reason) {
                heard.add(badUrl + " " + reason);
            }
        }).execute(url);
        // Waits for a ShoutcastInfo as the last entry, because on failure an error is heard first
        // and the task still ends with an info; an error alone would time out here.
        host.await(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof ShoutcastInfo);
        return (ShoutcastInfo) heard.get(heard.size() - 1);
    }

    private static String figures(ShoutcastInfo i) {
        return i.online + " " + i.currentListeners + "/" + i.uniqueListeners + " peak " + i.peakListeners + " max "
                + i.maxListeners + " " + i.bitrate + "kbps " + i.getSongTitle();
    }

    @Test
    public void stationStatusComesFromTheStatusPageBesideTheStream() throws Exception {
        File station = tmp.newFolder("station");
        Files.copy(new File("stubs/www/station/Test Tone - 440 Hz.mp3").toPath(),
                new File(station, "Tone, A & B.mp3").toPath());
        String url = server.url("station/stream");
        // The copied tone's name, with its comma and ampersand, must come back intact as the song
        // title. The figures read in figures' order: online 1, current and unique listeners 0/0,
        // peak 0, max 32, bitrate 32.
        assertEquals("1 0/0 peak 0 max 32 32kbps Tone, A & B", figures(status(url)));
    }

    @Test
    public void statusThatCannotBeHadEndsInTheEmptyInfoAndNamesTheUrl() throws Exception {
        // A web site where the status page should be: no status page.
        Files.write(new File(tmp.newFolder("site"), "7.html").toPath(), "<html><body>Hello, 1,2</body></html>".getBytes());
        // This folder holds a page but no status page; the task must report this url with reason
        // -3 and still hand over ShoutcastInfo.empty().
        String site = server.url("site/stream");
        status(site);
        // heard is compared whole, so exactly one error and then the empty info must arrive, in
        // that order.
        assertEquals(Arrays.asList(site + " -3", ShoutcastInfo.empty()), heard);

        // No station there (HTTP 404), and no server at all.
        String gone = server.url("gone/stream");
        status(gone);
        assertEquals(Arrays.asList(gone + " -1", ShoutcastInfo.empty()), heard);
        // No server listens on this port, so connecting fails; the same reason as for the 404
        // above is expected.
        String closed = "http://localhost:1/";
        status(closed);
        assertEquals(Arrays.asList(closed + " -1", ShoutcastInfo.empty()), heard);
    }

    @Test
    public void tagsAreReadFromTheTrack() throws Exception {
        TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // A null info is recorded as no tags, telling a track without metadata apart from
                // one whose fields are null.
                heard.add(info == null ? "no tags" : info.title + "/" + info.artist + "/" + info.album + "/" + info.year);
            }

            @Override
            public void onError(String msg) {
                heard.add("error " + msg);
            }
        };
        String tagged = server.url("tagged.mp3");
        DataSource source = DataSource.toDataSource(tagged, new HashMap<>());
        addMetadata(source, METADATA_KEY_TITLE, "Song");
        addMetadata(source, METADATA_KEY_ARTIST, "Singer");
        addMetadata(source, METADATA_KEY_ALBUM, "Record");
        addMetadata(source, METADATA_KEY_YEAR, "1999");
        String broken = server.url("broken.mp3");
        // addException makes the retriever throw for this source; the task is expected to pass the
        // exception's toString to onError.
        addException(DataSource.toDataSource(broken, new HashMap<>()), new IllegalArgumentException("unreadable"));

        // Each task is awaited before the next starts, so heard keeps the order the final list
        // expects.
        new StreamTrackInfoTask(listener).execute(tagged);
        host.await(() -> heard.size() == 1);
        // Nothing is registered for bare.mp3, so the listener must get a null info.
        new StreamTrackInfoTask(listener).execute(server.url("bare.mp3"));
        host.await(() -> heard.size() == 2);
        new StreamTrackInfoTask(listener).execute(broken);
        host.await(() -> heard.size() == 3);
        // A listener that takes no failures hears a track without tags.
        new StreamTrackInfoTask(info -> heard.add(info)).execute(broken);
        host.await(() -> heard.size() == 4);

        File file = tmp.newFile("asset.mp3");
        // The descriptor spans the whole empty file, and the metadata below is keyed by that
        // descriptor with offset 0 and the same length, so the task's lookup matches it.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), METADATA_KEY_ARTIST, "Asset singer");
        new AssetTrackInfoTask(listener).execute(asset);
        host.await(() -> heard.size() == 5);

        // The last entry shows that only the artist was registered for the asset; its other fields
        // stay null.
        assertEquals(Arrays.asList("Song/Singer/Record/1999", "no tags",
                "error java.lang.IllegalArgumentException: unreadable", null, "null/Asset singer/null/null"), heard);
    }

    private Intent ringtone(AudioItem item, String folder, int type) {
        // Extras carry the item, the folder that assets are read from, and the RingtoneManager
        // type.
        return new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", folder).putExtra(RINGTONE + "RINGTONE_TYPE", type);
    }

    private Intent broadcast(String action) {
        // Scans a copy of the recorded broadcasts and returns the first match, so a repeated
        // action yields its earliest broadcast.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void trackBecomesTheDefaultSoundOfItsType() throws Exception {
        byte[] tone = Files.readAllBytes(new File("stubs/www/station/Test Tone - 440 Hz.mp3").toPath());
        Files.write(new File(tmp.getRoot(), "bell.mp3").toPath(), tone);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The service's own resolver numbers its inserts from 1.
        Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Registered before the service runs, so the bytes it writes to the inserted row are
        // captured and can be compared with the source file.
        resolver.registerOutputStream(stored, copy);

        // A FILE item whose url points at the server, so the service fetches the bell over HTTP
        // instead of from assets.
        AudioItem bell = new AudioItem(server.url("bell.mp3"), "Bell", "", null, null, null, AudioItem.TrackType.FILE);
        // host.start runs the start command through deliver right away; the result broadcast can
        // still come later from another thread, hence the await.
        host.start(ringtone(bell, "", RingtoneManager.TYPE_ALARM));
        host.await(() -> broadcast(RINGTONE + "RINGTONE_SET") != null);
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(tone, copy.toByteArray());
        // The first insert is the media row: title from the item, file name from the url, the
        // Alarms folder, the alarm flag set and the ringtone flag cleared.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Bell bell.mp3 Alarms true false", values.getAsString(MediaStore.MediaColumns.TITLE) + " "
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " "
                + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + " "
                + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) + " "
                + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // An asset that the playlist folder doesn't hold: ERROR with the reason, no default set.
        AudioItem missing = new AudioItem("none.mp3", "None", "", null, null, null, AudioItem.TrackType.ASSET);
        // An ASSET item is looked up under the given folder, here sounds, which has no none.mp3.
        host.start(ringtone(missing, "sounds", RingtoneManager.TYPE_RINGTONE));
        host.await(() -> broadcast(RINGTONE + "ERROR") != null);
        // The error message is the exception's toString, with the path relative to the folder.
        assertEquals("java.io.FileNotFoundException: sounds/none.mp3",
                broadcast(RINGTONE + "ERROR").getStringExtra(RINGTONE + "ERROR_MESSAGE"));
        // After the failure, the ringtone default is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
