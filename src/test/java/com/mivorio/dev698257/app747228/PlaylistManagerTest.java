/*
 * Runs the same behaviour checks against each of the three playlist manager IntentServices,
 * parameterised by class and by the name used in its action prefix. Each test seeds a current
 * playlist through the manager's static setter, then sends action intents through
 * TestHost.runIntent on freshly built services. It asserts on three outputs: the STATUS string in
 * the manager's SharedPreferences, the broadcasts the shadow application recorded, and files in
 * the app's files directory. The current playlist is static, so the order of setCurrent calls and
 * runs decides what each action sees.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The three playlist managers, each run by its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one key prefix for all managers. Actions, broadcasts and preference names
     * instead use the per-manager prefix built in the constructor.
     */
    private static final String EXTRA = "com.mivorio.dev698257.app747228.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * name = "{1}" labels each run with the second array element, for example Audio267985.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { Audio267984_PlaylistManager.class, "Audio267984" },
                { Audio267985_PlaylistManager.class, "Audio267985" },
                { Audio267986_PlaylistManager.class, "Audio267986" },
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(Class<? extends IntentService> manager, String name) {
        this.manager = manager;
        // For example, Audio267985 gives
        // com.mivorio.dev698257.app747228.Audio267985.PlaylistManager. The trailing dot lets
        // action names be appended directly.
        this.prefix = "com.mivorio.dev698257.app747228." + name + ".PlaylistManager.";
    }

    @Before
    public void seed() throws Exception {
        // Every test starts from an empty playlist keyed Audio267986/test with repeat mode
        // ALL_TRACKS. The expand test later checks that this repeat mode survives expansion.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.storageKey = "Audio267986/test";
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setCurrent(seed.build());
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The method is static, so invoke gets a null receiver; the getter below also needs
        // setAccessible before it can be called.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        Method get = manager.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private String status() {
        // The preferences name is the prefix without its trailing dot. A null result means no
        // status was ever written.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private IntentService run(String action, String filename) throws Exception {
        Intent intent = new Intent(prefix + "action." + action);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        // EXPAND needs the four Audio267986 array resources. SAVE_AFTER_EXPANDING makes a
        // successful expand also write the file and send PLAYLIST_SAVED.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio267986_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio267986_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio267986_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio267986_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        // A new service is built for every call, so between runs only the static playlist, the
        // preferences and the stored files carry state.
        IntentService service = Robolectric.buildService(manager).create().get();
        TestHost.runIntent(service, intent);
        return service;
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps the text after the last dot, so a full broadcast action becomes, for example,
            // PLAYLIST_SAVED.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) titles.add(p.getItem(i).title);
        return titles;
    }

    @Test
    public void expandSavesAndALaterLoadReadsTheSameTracks() throws Exception {
        run("EXPAND", FILE);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("Audio267986/test", shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", status());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        Playlist expanded = current();
        assertEquals(Arrays.asList("Intro", "Dawn", "Dusk", "Live Radio"), titles(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // The current playlist is cleared first, so matching titles afterwards prove the list was
        // read back from the saved file.
        setCurrent(null);
        run("LOAD", FILE);
        assertEquals("FRESH", status());
        // The index is 2 because the recorded broadcasts still hold EXPANDED and SAVED from the
        // first run.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        assertEquals(titles(expanded), titles(current()));
        assertTrue(current().isSamePlaylist(expanded));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        run("SAVE", FILE);
        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        run("LOAD", "missing.json");
        assertEquals("NOT_FOUND", status());
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(0));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        run("SAVE", FILE);
        // Moving the file 25 hours into the past makes LOAD report STALE and leave the current
        // playlist untouched, which the equality check on before confirms.
        new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Object before = current();
        run("LOAD", FILE);
        assertEquals("STALE", status());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(before, current());

        // A modification time one hour in the future is also reported as STALE. Only with
        // MAX_AGE_MILLISECS set to 0 does the same file load as FRESH.
        new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() + 3600 * 1000L);
        run("LOAD", FILE);
        assertEquals("STALE", status());
        Intent noAgeLimit = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        TestHost.runIntent(Robolectric.buildService(manager).create().get(), noAgeLimit);
        assertEquals("FRESH", status());
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() throws Exception {
        // The first case has a playlist but no filename, and the second has a filename but no
        // playlist. Both end as ERROR_SAVING, and the second must not create the file.
        run("SAVE", null);
        assertEquals("ERROR_SAVING", status());
        assertEquals("ERROR", broadcasts().get(0));
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        setCurrent(null);
        run("SAVE", FILE);
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        for (String action : new String[] { "LOAD", "EXPAND" }) {
            IntentService service = Robolectric.buildService(manager).create().get();
            // CANCEL is given to the same service instance through onStartCommand before the LOAD
            // or EXPAND runs on it. That work then ends with the matching CANCELLED status, and no
            // file is written.
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            Intent intent = new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
            TestHost.runIntent(service, intent);
            String expected = action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(expected, sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
            assertEquals(expected, status());
        }
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }
}
