/*
 * Keeps a map of cached audio entries for bound clients. It drives three helper services, a
 * loader, a saver and a downloader, through start intents, and listens for their result broadcasts
 * with inner receivers. Requests arrive as start-command actions or as CacheSession calls, and
 * most of those calls forward to the current map. Loads and saves are tracked by name. A switch to
 * another cache saves the loaded one first and records the target as pending, and the saver's
 * result then starts that load. A finished load replaces the map with the one carried in its
 * broadcast and attaches a fresh relaying listener, so status changes keep reaching other
 * components and the client.
 */
package com.mivorio.dev689882.app737204;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev689882.app737204.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the CacheSession handed to bound clients, while the entries themselves live in
 * cacheMap.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the cache last loaded successfully. It stays empty until the first matching LOADED
     * broadcast, and onDestroy saves under this name.
     */
    private String loadedFileName = "";
    /**
     * Name of the load in progress. loadCache refuses a second request for this name, and the
     * loader receiver ignores broadcasts naming anything else. onCreate sets it to an empty
     * string.
     */
    private String loadingFileName;
    /**
     * Cache to load once the current save ends. switchCache sets it, and every saver outcome
     * consumes it.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in progress. saveCache refuses a second request for this name, and the
     * saver receiver ignores broadcasts naming anything else.
     */
    private String savingFileName;

    /**
     * Set true when a request starts, and set false when its result arrives or when the receiver
     * is registered or removed.
     */
    private boolean isLoading;
    private boolean isSaving;

    /**
     * Replaced by each loaded map and set to null in onDestroy. Each CacheSession method checks it
     * for null before use.
     */
    private CacheSession cacheMap = new AudioCacheMap();
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Client listener, called after each status change has been broadcast.
     */
    private CacheListener listener;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients receive this instance wrapped in a ServiceBinder and call the CacheSession
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Guarantees a usable map before the listener is attached, whether the field is null or
        // holds the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Relays each status change from the map twice: first as a STATUS_CHANGE broadcast, then
        // to the client listener if one is set. The loader receiver attaches an identical listener
        // to each map it loads.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String fileName, final CacheState status) {
                AudioCacheService.this.broadcastStatus(fileName, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is registered only when its field is null, and onDestroy nulls the fields
        // after unregistering. This receiver covers the downloader's four result actions.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev689882.app737204.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev689882.app737204.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app737204.FileDownloader.broadcast.ERROR");
            // An intent passes a filter only if the filter lists every category the intent
            // carries, so broadcasts tagged with the default category need this entry.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in progress.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 the exported state can be passed in. RECEIVER_NOT_EXPORTED restricts
        // delivery to broadcasts from this app, and older versions use the plain two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches this instance after
        // destruction begins.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Because savingFileName was cleared above, this save starts even if a save of the same
        // name was running. An empty loadedFileName, as when nothing was ever loaded, makes it do
        // nothing. Its result broadcast finds no receiver here.
        saveCache(loadedFileName);
        if (cacheMap != null) {
            // Detaching the listener stops the map from calling back into a destroyed service.
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service for
        // these commands after killing it. START and SET_ITEM only return.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE both fall back to this default name when the FILENAME
                // extra is missing or empty.
                fileName = "com.mivorio.dev689882.app737204_cache.dat";
            }
            saveCache(fileName);
        } else {
            if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev689882.app737204_cache.dat";
                }
                loadCache(fileName);
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.SET_ITEM")) {
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.DOWNLOAD")) {
                // Missing OVERWRITE or AUTOPLAY extras default to false, so a bare DOWNLOAD
                // request is a plain, non-overwriting, non-autoplay download.
                download(intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI"),
                         intent.getBooleanExtra("com.mivorio.dev689882.app737204.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", false));
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev689882.app737204.AudioCache.action.DELETE")) {
                // Deletion runs in the background; its outcome is reported by the DELETED or ERROR
                // broadcast, not by this return.
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

// Interface implementation

    @Override
    public final CacheItem getItem(final String fileName) {
        // The CacheSession methods below forward to cacheMap. After onDestroy nulls it, they
        // return neutral values instead: an empty item, an empty string, false or NONE.
        return (cacheMap != null) ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return (cacheMap != null) ? cacheMap.getCacheFolder() : "";
    }

    @Override
    public final void setListener(final CacheSession.CacheListener cacheListener) {
        // Only stored here, not passed to the map. The map's relaying listener reads this field on
        // each change, so null silences the client without stopping broadcasts.
        listener = cacheListener;
    }

    @Override
    public final void setProgress(final String fileName, final int size) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, size);
        }
    }

    @Override
    public final void updateItem(final String fileName, final int size, final CacheState state) {
        if (cacheMap != null) {
            cacheMap.updateItem(fileName, size, state);

        }
    }

    @Override
    public final void setStatus(final String fileName, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    @Override
    public final void setPath(final String fileName, final String path) {
        if (cacheMap != null) {
            cacheMap.setPath(fileName, path);
        }
    }

    @Override
    public final void setComplete(final String fileName, final boolean isComplete) {
        if (cacheMap != null) {
            cacheMap.setComplete(fileName, isComplete);
        }
    }

    @Override
    public final boolean hasItem(final String fileName) {
        return (cacheMap != null) ? cacheMap.hasItem(fileName) : false;
    }

    @Override
    public final boolean isDownloaded(final String fileName) {
        return (cacheMap != null) ? cacheMap.isDownloaded(fileName) : false;
    }

    @Override
    public final CacheState getStatus(final String fileName) {
        return (cacheMap != null) ? cacheMap.getStatus(fileName) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String fileName) {
        return (cacheMap != null) ? cacheMap.getPath(fileName) : "";
    }

    @Override
    public final String getFileName(final String path) {
        return (cacheMap != null) ? cacheMap.getFileName(path) : "";
    }

    @Override
    public final String makeFileName(final String fileName) {
        return (cacheMap != null) ? cacheMap.makeFileName(fileName) : "";
    }

// Service methods

    final void loadCache(final String fileName) {
        // The same name cannot be requested twice while its load runs. For example, with "a"
        // loading, loadCache("a") does nothing, while loadCache("b") starts a second load, and
        // from then on only broadcasts naming "b" are handled.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && fileName
            .equals(loadingFileName) == false) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev689882.app737204.extra.FILENAME", fileName);
            isLoading = true;
            loadingFileName = fileName;
            startService(intent);
            // A direct load of the pending name fulfils the switch, so the saver receiver will not
            // start it again.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Parcels the current map into the saver's intent. The cast holds for the map created in this
     * class and for maps taken from LOADED broadcasts.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && fileName
            .equals(savingFileName) == false) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev689882.app737204.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.mivorio.dev689882.app737204.extra.FILENAME", fileName);
            isSaving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Switches current cache to the one specified by the name given. This method will force a save of the current
     * cache and, once that is complete, a switch to the cache specified here.
     */
    public final void switchCache(final String fileName) {
        // Three cases. With nothing loaded, the named cache loads at once. With a different cache
        // loaded, the name becomes pending and the current one is saved. With the same name, any
        // pending switch is dropped. For example, with "a.dat" loaded, switchCache("b.dat") saves
        // "a.dat", and its SAVED, CANCELLED or ERROR broadcast triggers loadCache("b.dat").
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (fileName.equals(loadedFileName) == false) {
                pendingLoadName = fileName;
                // If a save of loadedFileName is already running, this call does nothing, but the
                // pending name is still taken up when that save ends.
                saveCache(loadedFileName);
            } else {
                pendingLoadName = "";
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // Acts only on entries recorded as downloaded, with storage available. It returns true in
        // that case even when the stored path is empty and nothing is deleted.
        if (cacheMap != null && uri != null && uri.length() > 0 && CachePrefs.isStorageAvailable() && cacheMap
            .isDownloaded(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // Runs the deletion off the calling thread. The callback marks the entry
                    // incomplete and READY so it can be downloaded again, then broadcasts DELETED
                    // with the path, or ERROR with a formatted message on failure.
                    final DeleteTask task = new DeleteTask(new DeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleteFinished(final boolean success) {
                            if (success) {
                                cacheMap.setComplete(uri, false);
                                cacheMap.setStatus(uri, CacheState.READY);
                                final Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", uri);
                                deletedIntent.putExtra("com.mivorio.dev689882.app737204.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(deletedIntent);
                            } else {
                                final String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                final Intent errorIntent = new Intent();
                                errorIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.mivorio.dev689882.app737204.extra.ERROR_MESSAGE", error);
                                errorIntent.putExtra("com.mivorio.dev689882.app737204.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(errorIntent);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setComplete(uri, false);
                    cacheMap.setStatus(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("UnusedReturnValue")
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Without overwrite, a downloaded entry whose file still exists is reported as
        // ALREADY_IN_CACHE and no download starts. If the file is missing, control falls through
        // and the file is fetched again.
        if (!overwrite && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getPath(uri);
            final File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uri, CacheState.READY);
                final Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.mivorio.dev689882.app737204.extra.TO_PATH", path);
                cachedIntent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", autoplay);
                sendBroadcast(cachedIntent);
                return true;
            }
        }
        // Returns false only here or for a null map or empty uri. A true result means the request
        // was handed on, not that it succeeded.
        if (CachePrefs.isStorageAvailable()) {
            cacheMap.setStatus(uri, CacheState.QUEUED);
            final File dest = new File(cacheMap.getCacheFolder());
            // Creates the cache folder and any missing parents. The result is not checked, so a
            // folder that already exists is fine.
            dest.mkdirs();
            // The target path comes from the map and is stored on the entry, then read back for
            // TO_PATH. This keeps the entry and the downloader on the same path.
            final String toPath = cacheMap.makeFileName(uri);
            cacheMap.setPath(uri, toPath);
            final Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", uri);
            downloader.putExtra("com.mivorio.dev689882.app737204.extra.TO_PATH", cacheMap.getPath(uri));
            downloader.putExtra("com.mivorio.dev689882.app737204.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", autoplay);
            // OVERWRITE sent to the downloader is always false. The overwrite argument only
            // decides whether the cached-file check above is skipped.
            downloader.putExtra("com.mivorio.dev689882.app737204.extra.OVERWRITE", false);
            final ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloader.putStringArrayListExtra("com.mivorio.dev689882.app737204.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloader);
            return true;
        }
        return false;
    }

    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only an active download gets a CANCEL request. QUEUED entries and entries in any
            // other state are left untouched.
            final CacheState status = cacheMap.getStatus(uri);
            if (status == CacheState.QUEUED) {
                // Queued items are left as they are.

            } else if (status == CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev689882.app737204.FileDownloader.action.CANCEL", null,
                                                     this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", uri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * The status travels as its enum name string, together with the item as FILE.
     */
    final void broadcastStatus(final String uri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev689882.app737204.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev689882.app737204.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String cacheName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev689882.app737204.extra.FILENAME", cacheName);
        sendBroadcast(intent);
    }

    /**
     * An empty FILE marks an error not tied to a cached item. Loader errors, saver errors and
     * downloader errors without a message use it.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev689882.app737204.extra.FILE", "");
        sendBroadcast(intent);
    }

// Receiver classes

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts naming the load in progress. A stale load's result, after
         * loadCache was called with another name, is ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    loadedFileName = cacheName;
                    // The loaded map replaces the current one outright, and the relaying listener
                    // is attached to it so status broadcasts continue.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev689882.app737204.extra.AUDIO_CACHE");
                    if (cacheName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String fileName, final CacheState status) {
                            AudioCacheService.this.broadcastStatus(fileName, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev689882.app737204.extra.FILENAME", cacheName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                // Cancelled or failed loads leave loadedFileName and the current map unchanged,
                // and only clear the in-progress state.
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cacheName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev689882.app737204.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes clear the saving state and then start any pending load, so a switch
     * proceeds even after a failed or cancelled save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev689882.app737204.extra.FILENAME", cacheName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    isSaving = false;
                    savingFileName = "";
                    // savingFileName is cleared first, so a pending load of the same name is not
                    // blocked by the save guard.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cacheName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev689882.app737204.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This first check is separate from the chain below, but the actions differ, so at
            // most one branch runs per broadcast. Each branch ignores URIs that have no entry in
            // the map.
            if ("com.mivorio.dev689882.app737204.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.TO_PATH");
                    cacheMap.setStatus(fromPath, CacheState.DOWNLOADING);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra("com.mivorio.dev689882.app737204.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev689882.app737204.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.TO_PATH");
                    // The entry is marked complete before its status becomes DOWNLOADED.
                    cacheMap.setComplete(fromPath, true);
                    cacheMap.setStatus(fromPath, CacheState.DOWNLOADED);
                    // Autoplay was sent to the downloader in download and comes back here, and is
                    // passed on to listeners of DOWNLOADED.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", false);
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.mivorio.dev689882.app737204.extra.FROM_URI", fromPath);
                    downloadedIntent.putExtra("com.mivorio.dev689882.app737204.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.mivorio.dev689882.app737204.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.mivorio.dev689882.app737204.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String path = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI");
                if (path != null && path.length() > 0 && cacheMap.hasItem(path)) {
                    // Unlike the loader and saver paths, no CANCELLED broadcast of its own is sent
                    // here; only the entry's status changes.
                    cacheMap.setStatus(path, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev689882.app737204.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && cacheMap.hasItem(fromPath)) {
                    cacheMap.setStatus(fromPath, CacheState.ERROR);
                    final String error = intent.getStringExtra("com.mivorio.dev689882.app737204.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present, with the item as FILE.
                    // Otherwise the generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev689882.app737204.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev689882.app737204.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.mivorio.dev689882.app737204.extra.FILE", fromPath);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
}
