/*
 * Runs File.delete on a background thread with the first path passed to execute, then hands the
 * boolean result to the listener on the main thread in onPostExecute.
 */
package com.mivorio.dev689882.app737204;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it went. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read, so execute needs at least one path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteFinished(success);
    }
}
