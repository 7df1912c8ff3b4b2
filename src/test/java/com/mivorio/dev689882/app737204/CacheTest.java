/*
 * Exercises the audio cache service, and the FileDownloader it relies on, against a local
 * StandInServer that serves files from a temporary folder. Tests start services through
 * ServiceHost with action intents. Because transfers finish off the test thread, they poll with
 * host.await until a condition holds. They then read the recorded broadcasts, the service's status
 * for each address and the files on disk. The cache tests follow an address to DOWNLOADED, ERROR,
 * CANCELLED or deletion, and they save, load and switch the cache map by file name; the last test
 * drives FileDownloader directly.
 */
package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev689882.app737204.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.mivorio.dev689882.app737204.";
    /**
     * Prefix of the cache service's own broadcasts; FileDownloader's broadcast names come from its
     * constants instead.
     */
    private static final String CACHE = P + "AudioCache.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ServiceHost host;
    private StandInServer server;
    private byte[] audio;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // The server serves the temporary folder, so any file written by write is reachable
        // through server.url(name).
        server = new StandInServer(folder.getRoot(), 0).start();
        // The 20000-byte file most tests download; its bytes are kept to compare with the
        // downloaded copy.
        audio = write("a.mp3", 20000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(folder.getRoot(), name).toPath(), data);
        return data;
    }

    private Intent cache(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Every cache action carries one string extra; a null value is put as it is, as the
        // LOAD_CACHE test does.
        return intent.putExtra(P + "extra." + extra, value);
    }

    private AudioCacheService startDownload(String url) {
        host.start(cache("DOWNLOAD", "FROM_URI", url));
        // host.get returns the instance that the start created, so later calls reach the same
        // service that handles the intents.
        return host.get(AudioCacheService.class);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Walks a copy of the recorded broadcasts, so broadcasts arriving while the loop runs
        // can't disturb it.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // Throws when nothing was sent under that action.
        return found.get(found.size() - 1);
    }

    @Test
    public void downloadThenAlreadyInCache() throws Exception {
        String url = server.url("a.mp3");
        AudioCacheService service = startDownload(url);
        host.await(() -> service.getStatus(url) == CacheState.DOWNLOADED);
        File file = new File(service.getPath(url));
        assertEquals(service.getCacheFolder(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).complete);
        List<String> statuses = new ArrayList<>();
        for (Intent intent : sent(CACHE + "STATUS_CHANGE")) {
            statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        // Each status change is broadcast exactly once, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());

        // A second request for a cached address is answered with ALREADY_IN_CACHE and the stored
        // path; the single DOWNLOADING broadcast shows that no new transfer began.
        host.start(cache("DOWNLOAD", "FROM_URI", url));
        assertEquals(file.getPath(), last(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, sent(FileDownloader.BROADCAST_DOWNLOADING).size());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // 100 random bytes under an .html name; the test expects the download to be refused on the
        // answer's content type.
        write("page.html", 100);
        String url = server.url("page.html");
        AudioCacheService service = startDownload(url);
        host.await(() -> service.getStatus(url) == CacheState.ERROR);
        // The downloader's message is passed on unchanged in the cache service's ERROR broadcast,
        // together with the address.
        assertEquals("Unacceptable content-type.",
                last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        Intent error = last(CACHE + "ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // 64000 bytes at 16000 bytes per second take about four seconds, leaving time to cancel
        // midway.
        write("slow.mp3", 64000);
        server.setBytesPerSecond(16000);
        String url = server.url("slow.mp3");
        AudioCacheService service = startDownload(url);
        File file = new File(service.getPath(url));
        // The partial file's existence proves the transfer was under way when the cancel is
        // issued.
        host.await(() -> service.getStatus(url) == CacheState.DOWNLOADING && file.exists());
        service.cancelDownload(url);
        // The second CANCELLED comes from the worker once the transfer stopped.
        host.await(() -> sent(FileDownloader.BROADCAST_CANCELLED).size() == 2);
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(file.exists());
        // No DOWNLOADED broadcast: the transfer never finished, and the partial file was removed.
        assertEquals(0, sent(FileDownloader.BROADCAST_DOWNLOADED).size());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        String url = server.url("a.mp3");
        AudioCacheService service = startDownload(url);
        host.await(() -> service.getStatus(url) == CacheState.DOWNLOADED);
        File file = new File(service.getPath(url));
        host.start(cache("DELETE", "FROM_URI", url));
        // Deletion is confirmed by one DELETED broadcast; the address then drops back to READY
        // instead of vanishing.
        host.await(() -> sent(CACHE + "DELETED").size() == 1);
        assertFalse(file.exists());
        assertEquals(CacheState.READY, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void saveThenLoadUnderTheDefaultName() {
        // An empty FILENAME here and the null one for LOAD_CACHE below must both name the default
        // cache file, or the saved values wouldn't come back.
        host.start(cache("START", "FILENAME", ""));
        AudioCacheService service = host.get(AudioCacheService.class);
        service.updateItem("u", 42, CacheState.PAUSED);
        host.start(cache("SAVE_CACHE", "FILENAME", ""));
        host.await(() -> sent(CACHE + "SAVED").size() == 1);
        // Changed after saving, so the values read next can only come from the saved file.
        service.updateItem("u", 0, CacheState.STOPPED);
        host.start(cache("LOAD_CACHE", "FILENAME", null));
        host.await(() -> sent(CACHE + "LOADED").size() == 1);
        assertEquals(42, service.getItem("u").progress);
        assertEquals(CacheState.PAUSED, service.getStatus("u"));
        // The loaded map still reports status changes.
        service.setStatus("u", CacheState.PLAYING);
        assertEquals("PLAYING", last(CACHE + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void switchCacheSavesThenLoadsTheOther() {
        // a.dat was never written, yet loading it still ends in a LOADED broadcast.
        host.start(cache("LOAD_CACHE", "FILENAME", "a.dat"));
        AudioCacheService service = host.get(AudioCacheService.class);
        host.await(() -> sent(CACHE + "LOADED").size() == 1);
        service.setProgress("u", 42);
        // Switching first saves the current map under its name, a.dat, then loads b.dat, which
        // doesn't hold u.
        service.switchCache("b.dat");
        host.await(() -> sent(CACHE + "LOADED").size() == 2);
        assertEquals("a.dat", last(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.hasItem("u"));
        // Switching back reloads a.dat with the progress saved by the first switch.
        service.switchCache("a.dat");
        host.await(() -> sent(CACHE + "LOADED").size() == 3);
        assertEquals(42, service.getItem("u").progress);
    }

    @Test
    public void downloaderReportsTheRunningTotal() throws Exception {
        File to = new File(folder.getRoot(), "out.mp3");
        host.start(downloader(server.url("a.mp3"), to, true));
        host.await(() -> sent(FileDownloader.BROADCAST_DOWNLOADED).size() == 1);
        List<Intent> progress = sent(FileDownloader.BROADCAST_PROGRESS);
        // At least three PROGRESS broadcasts for 20000 bytes, the last carrying the full running
        // total.
        assertTrue(progress.size() >= 3);
        assertEquals(20000L, progress.get(progress.size() - 1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));

        host.start(downloader(server.url("missing.mp3"), new File(folder.getRoot(), "m.mp3"), true));
        host.await(() -> sent(FileDownloader.BROADCAST_ERROR).size() == 1);
        // A missing file yields an error that carries the server's status line.
        assertEquals("HTTP 404 Not Found",
                last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        File kept = new File(folder.getRoot(), "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // With overwrite false, the existing three-byte file is left untouched, yet DOWNLOADED is
        // still reported.
        host.start(downloader(server.url("a.mp3"), kept, false));
        host.await(() -> sent(FileDownloader.BROADCAST_DOWNLOADED).size() == 2);
        assertEquals(3, kept.length());

        // Into a folder, under the name the address gives.
        host.start(downloader(server.url("a.mp3"), folder.newFolder("into"), true));
        host.await(() -> sent(FileDownloader.BROADCAST_DOWNLOADED).size() == 3);
        assertEquals(new File(folder.getRoot(), "into/a.mp3").getPath(),
                last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    /**
     * The target may be a file or a folder; overwrite decides whether an existing file is
     * replaced.
     */
    private Intent downloader(String url, File to, boolean overwrite) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
    }
}
