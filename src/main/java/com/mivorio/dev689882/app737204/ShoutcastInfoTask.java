/*
 * Fetches a Shoutcast station's status page in the background and hands the parsed result to a
 * listener on the main thread. doInBackground resolves 7.html against the stream url. read fetches
 * that page over HTTP with a size cap, and ShoutcastInfo.parse turns the text into a
 * ShoutcastInfo. A failure is kept in the reason field, and onPostExecute turns it into onError,
 * always followed by onInfoReady.
 */
package com.mivorio.dev689882.app737204;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of the station a stream url belongs to, from the Shoutcast status page 7.html
 * beside the stream (http://host:port/7.html for http://host:port/ or http://host:port/;stream).
 * Execute it with the stream url.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The status page could not be read (no answer, or an HTTP error). */
    public static final int ERROR_READ = -1;
    /** The answer is no status page. */
    public static final int ERROR_NOT_STATUS = -3;

    /** A status page is a line; longer answers (a stream, say) are cut off here. */
    private static final int MAX_PAGE = 16 * 1024;

    /**
     * Hears a station's status. A status that can't be had is told by onError(url, reason) and
     * then onInfoReady(ShoutcastInfo.empty()).
     */
    public interface OnShoutcastInfoListener {
        void onInfoReady(ShoutcastInfo info);

        /** url is the stream url the task was given; reason is ERROR_READ or ERROR_NOT_STATUS. */
        default void onError(String url, int reason) {
        }
    }

    private final OnShoutcastInfoListener listener;
    /**
     * Set in doInBackground so that onPostExecute can report which url failed.
     */
    private String url;
    /**
     * Stays 0 while nothing failed; otherwise it holds ERROR_READ or ERROR_NOT_STATUS.
     */
    private int reason;

    public ShoutcastInfoTask(OnShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        ShoutcastInfo info;
        try {
            info = ShoutcastInfo.parse(read(new URL(new URL(url), "7.html")));
        } catch (IOException e) {
            reason = ERROR_READ;
            return ShoutcastInfo.empty();
        }
        // This compares by identity, so it flags only the very object that ShoutcastInfo.empty()
        // returns.
        if (info == ShoutcastInfo.empty()) {
            reason = ERROR_NOT_STATUS;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (reason != 0) {
            listener.onError(url, reason);
        }
        listener.onInfoReady(info);
    }

    private static String read(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer other agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 becomes an IOException here, and so ERROR_READ in
            // doInBackground.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(statusUrl + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // The size check runs before each read, so the page stops growing once it holds
                // MAX_PAGE bytes and ends at most one buffer (4096 bytes) past that. Without the
                // check, a server that answers with a stream would be read without end.
                while (page.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            }
            return page.toString("UTF-8");
        } finally {
            // Runs on every path, including the HTTP status throw, so this method never returns
            // with the connection still open.
            connection.disconnect();
        }
    }
}
