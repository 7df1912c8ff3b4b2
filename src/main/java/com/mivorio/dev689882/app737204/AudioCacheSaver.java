/*
 * Runs as an IntentService that takes an AudioCacheMap from the intent, serialises its HashMap
 * through AtomicFile into the named app file, and broadcasts the outcome with the file name. The
 * broadcast action ends in SAVED, ERROR or CANCELLED. AudioCacheLoader reads the file back in the
 * same format.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache map of extra.AUDIO_CACHE to the app file named by extra.FILENAME and
 * broadcasts broadcast.SAVED, or CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev689882.app737204.";

    /**
     * Set in onDestroy; a request checked after that point is answered CANCELLED without writing
     * anything.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        // A missing map extra leaves map null, so reading map.items throws inside save's try block
        // and the result is ERROR.
        String result = cancelled ? "CANCELLED" : save(fileName, map) ? "SAVED" : "ERROR";
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        sendBroadcast(reply);
    }

    private boolean save(String fileName, AudioCacheMap map) {
        // AtomicFile keeps the former file until the new one is whole.
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            ObjectOutputStream objects = new ObjectOutputStream(out);
            objects.writeObject(map.items);
            objects.flush();
            file.finishWrite(out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                // failWrite drops the partial file and keeps the previous one; the call is skipped
                // when startWrite itself failed, because then no stream exists.
                file.failWrite(out);
            }
            return false;
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
