/*
 * Runs as an IntentService, so each intent is handled on the worker thread. It deserialises the
 * HashMap in the named app file through AtomicFile, wraps it as an AudioCacheMap and broadcasts
 * the outcome with the file name, so receivers can match the reply to their request. The broadcast
 * action ends in LOADED, ERROR or CANCELLED, and only LOADED carries the map under
 * extra.AUDIO_CACHE. AudioCacheSaver writes the same format that this service reads.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache map from the app file named by extra.FILENAME and broadcasts it in
 * broadcast.LOADED (a missing file loads as an empty map), or CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev689882.app737204.";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = load(fileName);
        String result = cancelled ? "CANCELLED" : map != null ? "LOADED" : "ERROR";
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        if (!cancelled && map != null) {
            reply.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        }
        sendBroadcast(reply);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheMap load(String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(new AtomicFile(getFileStreamPath(fileName)).openRead())) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
