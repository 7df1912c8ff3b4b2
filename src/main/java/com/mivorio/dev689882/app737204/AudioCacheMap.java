/*
 * Holds the cache state of each url in a HashMap of CacheItem. The setters create an entry on
 * first use through item(), while the getters read without adding one and fall back to
 * CacheItem.empty(). A status change is reported to the one optional CacheListener. The whole map
 * goes into a Parcel as a serialised HashMap, which is how it travels to AudioCacheSaver and comes
 * back from AudioCacheLoader.
 */
package com.mivorio.dev689882.app737204;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev689882.app737204.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The audio cache: a map from url to {@link CacheItem}, parcelled whole to the saver. */
public class AudioCacheMap implements CacheSession, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Stores a new CacheItem for an unknown url, so every setter works on a stored entry and
     * hasItem turns true after the first setter call.
     */
    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // Unlike item(), this never adds an entry for an unknown url; CacheItem.empty() supplies
        // the defaults, so isDownloaded, getStatus and getPath answer for any url.
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // The app's own folder on external storage, as Context.getExternalCacheDir() names it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev689882.app737204/cache").getPath();
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String fileName, int size) {
        item(fileName).progress = size;
    }

    @Override
    public void updateItem(String fileName, int size, CacheState state) {
        // Progress is stored before the status, so a listener told of the new status already finds
        // the new progress.
        setProgress(fileName, size);
        setStatus(fileName, state);
    }

    @Override
    public void setStatus(String fileName, CacheState status) {
        CacheItem item = item(fileName);
        // Setting the same status again sends no callback, so the listener hears only of real
        // changes.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public void setPath(String fileName, String path) {
        item(fileName).path = path;
    }

    @Override
    public void setComplete(String fileName, boolean isComplete) {
        item(fileName).complete = isComplete;
    }

    @Override
    public boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isDownloaded(String fileName) {
        return getItem(fileName).complete;
    }

    @Override
    public CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getPath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public String getFileName(String path) {
        // Returns the key of the first entry whose path matches, and "" when none does; if two
        // entries share a path, HashMap order decides which key comes back.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public String makeFileName(String fileName) {
        // The url's hash keeps apart urls that end in the same name.
        String name = Integer.toHexString(fileName.hashCode()) + "_" + URLUtil.guessFileName(fileName, null, null);
        // For example, two urls that both end in /ep1.mp3 give the same guessed name but different
        // hash prefixes, so each gets its own file under the cache folder.
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items are written, not the listener, so a map read back from a parcel has no
        // listener until setListener is called.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
