/*
 * AsyncTask that fetches a stream's status page on a background thread and hands the parsed
 * LoadResult to its LoadCallback on the main thread. The page URL keeps only the stream's scheme,
 * host and port, so a stream at port 8000 with path /live is queried at the same host and port
 * with path /7.html.
 */
package com.mivorio.dev698257.app747228;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html. A page that cannot be parsed
 * reports error -1, an HTTP failure -3; the callback then gets a null result. A cancelled task
 * calls back nothing.
 */
public final class AudioLoader extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask {
    static final int ERROR_PARSE = -1;
    static final int ERROR_HTTP = -3;

    private final LoadCallback callback;
    private String uri;
    /**
     * Zero until doInBackground sets ERROR_HTTP or ERROR_PARSE; onPostExecute reads it on the main
     * thread after the task finishes.
     */
    private int error;

    public AudioLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        Uri stream = Uri.parse(uri);
        String page = stream.getScheme() + "://" + stream.getHost()
                + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
        String text;
        try {
            // SHOUTcast servers answer the status page to browsers only.
            HttpURLConnection conn = DownloadHelper.openConnection(page, null, "Mozilla/5.0", 15000, 15000);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DownloadHelper.copy(conn.getInputStream(), bytes);
                // ISO-8859-1 maps every byte to a character, so decoding the page never fails.
                text = bytes.toString("ISO-8859-1");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_HTTP;
            return null;
        }
        LoadResult result = LoadResult.parse(text);
        if (result == null) error = ERROR_PARSE;
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (isCancelled() || callback == null) return;
        // After an error the callback gets onLoadError and then onLoadResult with null, in that
        // order.
        if (error != 0) callback.onLoadError(uri, error);
        callback.onLoadResult(result);
    }
}
