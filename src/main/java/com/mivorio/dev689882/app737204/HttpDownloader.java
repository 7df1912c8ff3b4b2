/*
 * Static HTTP helpers meant to be used in order. openConnection configures, connects and returns a
 * connection whose status is below 400, and hasContentType checks its media type. saveToFile then
 * streams the body to disk while a callback counts the bytes and may stop the copy. saveToFile
 * always disconnects, so it must be the last call made on the connection.
 */
package com.mivorio.dev689882.app737204;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** Opens HTTP answers and saves their bodies to files. */
public final class HttpDownloader {
    /** Told of each block saved; onProgress answers true to stop the transfer. */
    public interface ProgressCallback {
        void addBytes(long count);

        boolean onProgress(long bytes);
    }

    private HttpDownloader() {
    }

    /** Returns the answered connection, or null when the url is not HTTP; an error answer throws. */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection c = new URL(uri).openConnection();
        // A non-HTTP scheme such as file: yields a different URLConnection type, so the method
        // returns null instead of throwing.
        if (!(c instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) c;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers must be set before this
        // line.
        int code = connection.getResponseCode();
        // Only 400 and above disconnect and throw. For example, a 404 answer throws an IOException
        // whose message is "HTTP 404" followed by the server's reason phrase.
        if (code >= 400) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the answer's content type (without parameters) is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so types
        // must hold lower-case values without parameters.
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    /** Saves the body to file; a stopped or failed transfer leaves no file behind. */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        // Set only after the whole body is written; a return from the loop or an exception leaves
        // it false, so finally deletes the partial file.
        boolean saved = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (callback != null) {
                    callback.addBytes(n);
                    // Both calls receive this block's byte count n, with addBytes first. A true
                    // answer returns early, and the file is deleted.
                    if (callback.onProgress(n)) {
                        return;
                    }
                }
            }
            saved = true;
        } finally {
            connection.disconnect();
            if (!saved) {
                file.delete();
            }
        }
    }
}
