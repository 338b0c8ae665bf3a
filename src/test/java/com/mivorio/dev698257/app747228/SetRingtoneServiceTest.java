/*
 * Checks SetRingtoneService by sending it one intent that carries an AudioItem, its asset folder
 * and a RingtoneManager type. The test then takes the last broadcast the application recorded as
 * the reply. Success shows as a RINGTONE_SET action, with the file copied and set as the system
 * default. Failure shows as an ERROR action with a non-empty message and no default changed.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev698257.app747228.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the newest broadcast is returned, so in the refusal test each call checks its own reply
     * rather than an earlier one.
     */
    private Intent run(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio267985").putExtra(PREFIX + "RINGTONE_TYPE", type);
        TestHost.runIntent(Robolectric.buildService(SetRingtoneService.class).create().get(), intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        Intent reply = run(new AudioItem("night.wav", "Night", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", reply.getAction());
        // The asset is copied into the public Alarms directory under its own file name. The copy
        // must match the asset's byte length.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "night.wav");
        assertEquals(app.getAssets().openFd("Audio267985/night.wav").getLength(), copy.length());
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamsAndMissingFilesAreRefused() throws Exception {
        // A STREAM item is refused with ERROR.
        Intent reply = run(new AudioItem("http://radio/live", "Radio", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", reply.getAction());
        reply = run(new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "ERROR", reply.getAction());
        assertTrue(reply.getStringExtra("com.mivorio.dev698257.app747228.extra.ERROR_MESSAGE").length() > 0);
        // Neither refused request sets a default, so the notification uri stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
