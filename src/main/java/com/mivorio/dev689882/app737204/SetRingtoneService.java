/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type from the intent, opens the track, hands the stream to store and sets the uri it
 * returns as the default sound of that type. The stream is closed by the try-with-resources only
 * after store returns, so store must read it to the end within the call. Any IOException or
 * RuntimeException, such as a missing item, replaces the RINGTONE_SET broadcast with ERROR.
 */
package com.mivorio.dev689882.app737204;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist folder, or a file from its url) to the shared Ringtones/Notifications/Alarms folder,
 * registers it with the media store, sets it as the default of its type and broadcasts
 * RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String CLASS = "com.mivorio.dev689882.app737204.SetRingtoneService.";
    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = CLASS + "AUDIO_ITEM";
    /** The playlist folder that holds an asset item, or "". */
    public static final String AUDIO_FOLDER = CLASS + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = CLASS + "RINGTONE_TYPE";
    /**
     * Broadcast action sent on success; it carries no extras.
     */
    public static final String RINGTONE_SET = CLASS + "RINGTONE_SET";
    /**
     * Broadcast action sent on failure; its ERROR_MESSAGE extra holds the exception's toString.
     */
    public static final String ERROR = CLASS + "ERROR";
    public static final String ERROR_MESSAGE = CLASS + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
        } catch (IOException | RuntimeException e) {
            // The result is replaced rather than sent here, so exactly one broadcast goes out
            // either way.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pl" and url "a.mp3" this opens "pl/a.mp3"; a null or empty folder opens
            // the url as it stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // The cast holds for http and https urls; any other scheme throws ClassCastException,
        // which onHandleIntent reports as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Any code but 200 fails the request, with the code in the message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(item.url + ": HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** Copies the track into shared storage and registers it; returns its media store uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String name = URLUtil.guessFileName(item.url, null, null);
        // Alarm and notification types get their own folders; every other type goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Null when the extension is not one the guess knows.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, matching the folder picked above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file and the app writes into it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        } else {
            // Before Q the file is written directly, replacing any file of the same name, and its
            // path goes into DATA.
            file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        ContentResolver resolver = getContentResolver();
        // Before Q the row is inserted after the copy; from Q on it is inserted first and the copy
        // follows.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // A null file means the scoped-storage path, so the audio is written through the new row's
        // uri.
        if (file == null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies to the end of the stream in 8192-byte chunks; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
