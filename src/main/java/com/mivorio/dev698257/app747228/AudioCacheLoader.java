/*
 * IntentService that loads the saved audio cache map from the app's private files directory on its
 * worker thread and reports back by broadcast. The reply's action is ACTION_PREFIX plus LOADED,
 * ERROR or CANCELLED. A receiver therefore filters on those three actions and matches requests by
 * the echoed FILENAME.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads the map in the app's file FILENAME and answers LOADED with it under AUDIO_CACHE; a
 * missing file loads as a new empty map. Unreadable files answer ERROR, a stopped service
 * CANCELLED. FILENAME is echoed in every answer.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev698257.app747228.AudioCacheLoader.broadcast.";

    /**
     * Set in onDestroy and read by the worker thread, hence volatile; it is checked only before
     * work starts, not during the read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
        // Default answer; it stays ERROR when the filename is null or empty, or when reading or
        // parsing throws.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0) {
            try {
                File file = new File(getFilesDir(), filename);
                AudioCacheMap map = new AudioCacheMap();
                // No file yet still counts as success, with the empty map made just above.
                if (file.isFile()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        DownloadHelper.copy(in, bytes);
                    } finally {
                        in.close();
                    }
                    // The whole file is read into memory before parsing, since JSONObject takes a
                    // string.
                    map = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
                }
                reply.putExtra("com.mivorio.dev698257.app747228.extra.AUDIO_CACHE", map);
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        reply.setAction(ACTION_PREFIX + result);
        sendBroadcast(reply);
    }
}
