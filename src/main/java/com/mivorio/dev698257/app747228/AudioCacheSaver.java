/*
 * IntentService that writes an AudioCacheMap, handed over in the intent, to a file in the app's
 * private files directory as UTF-8 JSON on its worker thread, then broadcasts the outcome. It
 * pairs with AudioCacheLoader, which reads the same format back through fromJson.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the AUDIO_CACHE map into the app's file FILENAME and answers SAVED, or ERROR, or
 * CANCELLED when the service was stopped first. FILENAME is echoed in every answer.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev698257.app747228.AudioCacheSaver.broadcast.";

    /**
     * Set in onDestroy and read on the worker thread; it is checked only before the write starts.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev698257.app747228.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev698257.app747228.extra.AUDIO_CACHE");
        // Stays ERROR for a null or empty filename, a missing map, or a write or serialisation
        // failure.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0 && map != null) {
            try {
                // FileOutputStream replaces any earlier content, so the file holds only the latest
                // map.
                Writer writer = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(map.toJson().toString());
                } finally {
                    writer.close();
                }
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The reply is built the same way for every outcome, so receivers always find FILENAME,
        // even when it is null.
        Intent reply = new Intent(ACTION_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev698257.app747228.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
