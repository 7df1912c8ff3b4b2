/*
 * Static holder for a storage check and the cache's two settings. The flags are public mutable
 * statics read through the getters, so a change made anywhere affects every later check.
 */
package com.mivorio.dev689882.app737204;

import android.os.Environment;

/** Storage state and the two download settings of the audio cache. */
public final class CachePrefs {
    /** Keep downloaded files: a downloaded entry stays complete while its file exists. */
    public static boolean downloadEnabled = true;
    /** Start queued downloads by themselves. */
    public static boolean autoDownloadEnabled;

    private CachePrefs() {
    }

    public static boolean isStorageAvailable() {
        // True only for MEDIA_MOUNTED, so read-only, removed or absent external storage gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
