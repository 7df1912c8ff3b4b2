/*
 * Base for the app's background lookups. It also declares the listener interface for tag results
 * and TagTask, which does the shared tag read. A TagTask subclass only chooses the source in
 * setSource. doInBackground opens a retriever, sets the source, reads the tags and always releases
 * the retriever, and onPostExecute sends either the failure text or the tags to the listener.
 */
package com.mivorio.dev689882.app737204;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that a screen cancels (cancel(true)) when it goes: a station's status
 * (ShoutcastInfoTask) or a track's own tags (AssetTrackInfoTask, StreamTrackInfoTask). Listeners
 * hear the result on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Hears the tags of a track. */
    public interface OnTrackInfoListener {
        /** The track's tags, or null when it has none. */
        void onTrackInfo(TrackInfo info);

        /** The track could not be read; a listener that takes no failures hears no tags. */
        default void onError(String msg) {
            // A listener that implements only onTrackInfo therefore treats a failure as a track
            // without tags.
            onTrackInfo(null);
        }
    }

    /** The tag tasks: read one source's tags with the platform's decoder. */
    abstract static class TagTask<Source> extends TrackInfoTask<Source, TrackInfo> {
        private final OnTrackInfoListener listener;
        private String error;

        TagTask(OnTrackInfoListener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

        @SafeVarargs
        @Override
        protected final TrackInfo doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return TrackInfo.read(retriever);
            } catch (IOException | RuntimeException e) {
                // Set on the background thread and read in onPostExecute; once it is set, the
                // listener never receives tags.
                error = e.toString();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}
