/*
 * Deletes the file at the first given path on a background thread, then reports the outcome on the
 * main thread to the callback, which may be null.
 */
package com.mivorio.dev698257.app747228;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean ok);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // True when the delete worked or the file is already gone, so a path that never existed
        // counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onDeleted(ok);
    }
}
