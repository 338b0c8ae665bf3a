/*
 * Reads a remote source's tags on a worker thread and hands them to a PlaybackCallback on the main
 * thread. doInBackground opens a MediaMetadataRetriever, reads the tags through
 * MetadataTask.readTags and always releases the retriever. Cancelling clears the callback, and
 * onPostExecute also checks isCancelled, so a cancelled task calls back nothing.
 */
package com.mivorio.dev698257.app747228;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a remote file's tags; a source that fails gives empty metadata, and a cancelled task
 * calls back nothing.
 */
public final class UriMetadataTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoTask {

    /**
     * Set to null in onCancelled so a cancelled task no longer holds the screen's callback.
     */
    private PlaybackCallback callback;

    public UriMetadataTask(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataInfo doInBackground(String... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Only params[0] is used. The overload that takes a header map is the one that accepts
            // remote URLs, and here the map is empty.
            mmr.setDataSource(params[0], new HashMap<String, String>());
            return MetadataTask.readTags(mmr);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MetadataInfo.empty();
        } finally {
            // Exceptions from release are caught on their own, so a release failure can't replace
            // the value already returned from try or catch.
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(MetadataInfo metadata) {
        // Both checks are needed: onPostExecute runs only when the task was not cancelled, and the
        // callback check also covers a callback that was null from the constructor.
        if (!isCancelled() && callback != null) callback.onMetadataLoaded(metadata);
    }
}
