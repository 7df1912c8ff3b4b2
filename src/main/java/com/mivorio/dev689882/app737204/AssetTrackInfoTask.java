/*
 * Gives the asset's file descriptor, start offset and length to the MediaMetadataRetriever that
 * TrackInfoTask.TagTask uses, and passes the listener straight to that base class.
 */
package com.mivorio.dev689882.app737204;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; execute it with the asset's file descriptor (closed after). */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        // The finally block closes the descriptor even when setDataSource throws.
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
