/*
 * Handles each intent on the IntentService worker thread. It reads the track, folder and sound
 * type from extras, copies the track's bytes into the matching public folder and sets the copy as
 * the default sound. It then broadcasts a reply whose action tells success or error.
 */
package com.mivorio.dev698257.app747228;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev698257.app747228.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A null item or a live stream is refused before any file is touched, and the refusal
            // goes out as the same error reply.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, getString(R.string.ringtone)));
            }
            // Alarm and notification types pick their own folders; any other value, including the
            // ringtone default, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the last segment of the track uri, so an existing file of
            // that name in the folder is overwritten.
            File target = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in = item.isAsset()
                    ? getAssets().open(Playlist.assetPath(folder, item.uri))
                    : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            OutputStream out = new FileOutputStream(target);
            try {
                DownloadHelper.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            reply.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
            reply.putExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(reply);
    }
}
