/*
 * Static stream and HTTP helpers. openConnection performs a GET and rejects non-2xx answers, copy
 * moves a whole stream, and saveToFile writes a response body to disk while reporting progress to
 * a listener that may stop it. AudioLoader and AudioCacheLoader use openConnection and copy as
 * well.
 */
package com.mivorio.dev698257.app747228;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class DownloadHelper {

    /** Told of each chunk; onProgress returns true to stop the transfer. */
    interface DownloadListener {
        boolean onProgress(long totalDownloaded);

        void addTotalBytes(long bytes);
    }

    private DownloadHelper() {}

    /** Opens a GET; an HTTP error status throws, so a connection returned is ready to read. */
    static HttpURLConnection openConnection(String from, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status line, so both timeouts
        // already apply here.
        int code = conn.getResponseCode();
        // Only 2xx passes, so a 304 or a 404 throws, after the connection is closed.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + from);
        }
        return conn;
    }

    /**
     * Case-insensitive prefix match, so "Text/HTML; charset=UTF-8" matches an entry "text/html"; a
     * missing Content-Type is never unacceptable.
     */
    static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) {
        String type = conn.getContentType();
        if (type == null) return false;
        type = type.toLowerCase();
        for (String unacceptable : unacceptableTypes) {
            if (type.startsWith(unacceptable.toLowerCase())) return true;
        }
        return false;
    }

    /** Copies the rest of in to out; closes neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /** Writes the body to file; a stop asked by the listener deletes the partial file. */
    static void saveToFile(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
        // getContentLength is -1 when the server sends no length, and then no total is reported.
        long length = conn.getContentLength();
        if (length > 0) listener.addTotalBytes(length);
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean stopped = false;
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // total counts the bytes written so far in this call, and the listener gets it
                // after each chunk.
                total += n;
                if (listener.onProgress(total)) {
                    stopped = true;
                    break;
                }
            }
        } finally {
            // The streams and connection close whether the loop ends, stops or throws; on an
            // exception the partial file is kept and the error propagates.
            out.close();
            in.close();
            conn.disconnect();
        }
        if (stopped) file.delete();
    }
}
