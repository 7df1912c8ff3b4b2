/*
 * Downloads one URI per queued intent to a local file on the IntentService worker thread, and
 * reports each stage by broadcast: DOWNLOADING before the transfer, PROGRESS from the listener,
 * then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the connection to
 * HttpDownloader.saveToFile with a DownloadProgressListener. Cancellation arrives through
 * onStartCommand on the main thread, which sets the volatile cancelled flags on the service and on
 * the current listener. The listener's onProgress returns that flag to its caller.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev689882.app737204.";
    private static final String CLASS = PREFIX + "FileDownloader.";
    public static final String ACTION_CANCEL = CLASS + "action.CANCEL";

    /**
     * Extra keys are shared by incoming command intents and outgoing broadcasts; the trailing
     * comments give each value's type.
     */
    private static final String EXTRA = PREFIX + "extra.";
    public static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";       // boolean
    public static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";       // string
    public static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";         // string
    public static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";     // boolean
    public static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES"; // long
    public static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES"; // long
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT and EXTRA_FROM_URI, so receivers can
     * tell which download it concerns.
     */
    private static final String BROADCAST_P = CLASS + "broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_P + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_P + "DOWNLOADED";
    public static final String BROADCAST_PROGRESS = BROADCAST_P + "PROGRESS";
    public static final String BROADCAST_CANCELLED = BROADCAST_P + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_P + "ERROR";

    /**
     * URI of the intent being handled. It is written on the worker thread and read by
     * onStartCommand on the main thread to match a targeted cancel, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Checked after downloadFile returns, to choose the CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener for the current download, replaced on each download; package-private so both cancel
     * paths can flag it.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when uri or path is null or when an IOException
     * occurs, in which case an ERROR broadcast is sent first. When path is a directory the name is
     * guessed from the URI: for example, /sdcard/Music with a URI ending in song.mp3 gives
     * /sdcard/Music/song.mp3.
     */
    private File downloadFile(String uri, String path, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (uri == null || path == null) return null;
        File file = new File(path);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Without overwrite, an existing file is returned with no broadcast or network access, so
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;
        // The lock keeps Wi-Fi up during the transfer; the finally block releases it on every exit
        // from the try.
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "AppMaker-FileDownloader");

        try {
            if (wl != null) {
                // Not reference counted, so one release undoes any number of acquires.
                wl.setReferenceCounted(false);
                // A failed acquire is only logged, and the download goes ahead without the lock.
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // broadcast announcement that download is starting
            String fullPath = file.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TO_PATH, fullPath);
            sendBroadcast(i);

            // download the file
            progressListener = new DownloadProgressListener(uri);
            // The local copy keeps this download's listener even if the field is replaced later.
            DownloadProgressListener listener = progressListener;
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null,
                    30000, 60000);
            // A null connection skips the save, but the file is still returned as a success.
            if (connection != null) {
                // A content type in the rejected list ends the attempt. FileNotFoundException is
                // an IOException, so it reaches the catch below and becomes an ERROR broadcast and
                // a null result.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveToFile(connection, file, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage());
            return null;
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return file;
    }

    private void broadcastCancelled(String uri) {
        // broadcast announcement that download was cancelled
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String uri, String message) {
        // broadcast announcement that download had an error
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Flags the service and any running listener, so an in-flight transfer gets true back from
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in the field so onStartCommand can match a targeted cancel against it.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a missing extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing source or destination reports an error without starting a download.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File downloaded = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite);
        // Cancellation takes priority over a returned file. A null result without a cancel sends
        // nothing more here, because downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (downloaded != null) {
            // Autoplay is only echoed back to receivers in the DOWNLOADED broadcast.
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // broadcast announcement that download is complete
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FROM_URI, currentUri);
            i.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
            i.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // With no URI extra, any current download is cancelled; an empty string cancels
                // nothing; otherwise the URI must equal currentUri. For example, currentUri a.mp3
                // with fromUri b.mp3 leaves the download running.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // If fromUri is omitted or the current download matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    // Stopping the service also runs onDestroy, which flags the listener again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still passed on to the queue; onHandleIntent skips a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and carries the cancel flag back to
     * the downloader.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        /**
         * Running sum of the counts passed to addBytes, sent as EXTRA_TOTAL_BYTES with each
         * progress update.
         */
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Broadcasts only while not cancelled, and returns the flag so the caller can stop. After
         * a cancel it sends nothing and returns true.
         */
        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long count) {
            totalBytes += count;
        }
    }
}
