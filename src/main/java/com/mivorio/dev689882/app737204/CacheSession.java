/*
 * Defines the contract between the audio cache and its users, with each item keyed by its url
 * string, called fileName throughout. Setters change an item's state, path, completion flag and
 * playback progress, while the getters, hasItem and isDownloaded read them back. The listener set
 * through setListener hears status changes as fileName and new state. getFileName and makeFileName
 * map between a url and its file path in the cache folder.
 */
package com.mivorio.dev689882.app737204;

import com.mivorio.dev689882.app737204.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one {@link CacheItem} per url ("fileName"), with its state,
 * download path, completion and playback progress.
 */
public interface CacheSession {
    /** Told of each status change of an item. */
    interface CacheListener {
        void onStatusChanged(String fileName, CacheState status);
    }

    CacheItem getItem(String fileName);

    /** The folder downloads are saved in. */
    String getCacheFolder();

    void setListener(CacheListener cacheListener);

    void setProgress(String fileName, int size);

    void updateItem(String fileName, int size, CacheState state);

    void setStatus(String fileName, CacheState status);

    void setPath(String fileName, String path);

    void setComplete(String fileName, boolean isComplete);

    boolean hasItem(String fileName);

    boolean isDownloaded(String fileName);

    CacheState getStatus(String fileName);

    String getPath(String fileName);

    /** The url whose download is saved at path, or "". */
    String getFileName(String path);

    /** The path in the cache folder that the url downloads to. */
    String makeFileName(String fileName);
}
