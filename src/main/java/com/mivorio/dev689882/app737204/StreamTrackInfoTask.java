/*
 * Gives TagTask a network source: the track url passed to execute goes straight to the retriever,
 * and TagTask does the reading and the reporting.
 */
package com.mivorio.dev689882.app737204;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on a server; execute it with the track's url. */
public class StreamTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public StreamTrackInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
