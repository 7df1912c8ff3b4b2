/*
 * Holds one cache entry as public mutable fields that other code sets directly. It is Serializable
 * with a fixed serialVersionUID, so stored entries stay readable.
 */
package com.mivorio.dev689882.app737204;

import java.io.Serializable;

/** One url's entry in the audio cache. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True once the download finished and its file is at path. */
    public boolean complete;
    public String path = "";
    /** Playback position. */
    public int progress;

    /**
     * A fresh entry has state NONE, is not complete, has an empty path and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
