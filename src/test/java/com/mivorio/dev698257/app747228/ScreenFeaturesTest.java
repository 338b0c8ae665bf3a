/*
 * Drives the two audio screens end to end through TestHost: it launches activities, lets queued
 * service work settle, and then checks rows, dialogs, menus, files and service state. Playlist
 * manager traffic is observed through host.handled, and cache state is read back from
 * host.cacheService. Track info is fed by the metadata retriever shadow and two LocalServer
 * instances. The servers are created inside tests and closed in stopServers, so a failed assertion
 * still releases their ports.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The expandable playlist, Refresh, track info, cache sync and analytics on the screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFeaturesTest {
    /**
     * This is the action and broadcast prefix of the Audio267986 manager, the one that owns the
     * expandable playlist.
     */
    private static final String MANAGER = "com.mivorio.dev698257.app747228.Audio267986.PlaylistManager.";
    private final TestHost host = new TestHost();
    private LocalServer server;
    private LocalServer failing;

    @After
    public void stopServers() {
        if (server != null) server.close();
        if (failing != null) failing.close();
    }

    private boolean handled(String action) {
        for (Intent i : host.handled) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void expandablePlaylistIsExpandedSavedAndThenLoaded() {
        ActivityController<Audio267986> first = host.launch(Audio267986.class);
        // The first launch sends both LOAD and EXPAND and leaves Audio267986_playlist.json on
        // disk. The second launch sends only LOAD and still shows the same four titles.
        assertTrue(handled(MANAGER + "action.LOAD") && handled(MANAGER + "action.EXPAND"));
        assertEquals(Arrays.asList("Intro", "Dawn", "Dusk", "Live Radio"), TestHost.rowTitles(first.get()));
        assertTrue(new File(first.get().getFilesDir(), "Audio267986_playlist.json").isFile());
        first.pause().stop().destroy();
        // settle runs the work left by the teardown before handled is cleared, so nothing from the
        // first launch counts in the second check.
        host.settle();

        host.handled.clear();
        Audio267986 second = host.launch(Audio267986.class).get();
        assertTrue(handled(MANAGER + "action.LOAD"));
        assertFalse(handled(MANAGER + "action.EXPAND"));
        assertEquals(Arrays.asList("Intro", "Dawn", "Dusk", "Live Radio"), TestHost.rowTitles(second));
    }

    @Test
    public void refreshShowsProgressUntilTheManagerAnswers() {
        // Audio267985 has no Refresh item at all; only the expandable screen offers one.
        assertNull(Audio267985Test.optionsMenu(host.launch(Audio267985.class).get()).findItem(R.id.refresh));
        Audio267986 screen = host.launch(Audio267986.class).get();
        Menu menu = Audio267985Test.optionsMenu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Selecting Refresh puts a progress action view on the item. It goes away once EXPAND is
        // handled or, in the second half, once an ERROR broadcast arrives.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertTrue(handled(MANAGER + "action.EXPAND"));
        assertNull(refresh.getActionView());

        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // An expand error is simulated by broadcasting directly with the default category and an
        // ERROR_EXPANDING status. Idling the main looper then delivers it.
        screen.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev698257.app747228.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    private static void chooseTrackInfo(Activity screen, int position) throws Exception {
        // ContextMenuBuilder is an internal Android class, so it is built by reflection to give
        // the row a real context menu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        TestHost.row(screen, position).createContextMenu(menu);
        // The row position doubles as the menu item id that is looked up here.
        screen.onContextItemSelected(menu.findItem(position));
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each check removes it. */
    private static String text(Dialog dialog, int id) {
        // A field that is not visible reads as null, so assertNull checks that the dialog hid a
        // row it had no value for.
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void setUri(AudioItem item, String uri) throws Exception {
        // uri is private to AudioItem, so the test points tracks at other locations by setting the
        // field reflectively.
        Field field = AudioItem.class.getDeclaredField("uri");
        field.setAccessible(true);
        field.set(item, uri);
    }

    @Test
    public void trackInfoOnBothScreens() throws Exception {
        // Asset descriptors become keys of the form asset@offset, the same keys given to
        // addMetadata below, so the retriever finds the artist, album and year.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The assertions below read 5 and 4 as the listener figures and 96 as the bitrate. The
        // title is the text after the sixth comma, and it keeps its own comma.
        server = new LocalServer().serve("/7.html", 200, "text/html",
                "<body>5,1,7,50,4,96,Band - Tune, Live</body>".getBytes(StandardCharsets.US_ASCII));
        // Status 500 with no body. This server is used only to count requests, so the test can see
        // whether a failed lookup is fetched again.
        failing = new LocalServer().serve("/7.html", 500, "text/html", new byte[0]);
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio267985.class, Audio267986.class)) {
            ActivityController<? extends Activity> controller = host.launch(type);
            Activity screen = controller.get();
            Field own = type.getDeclaredField("playlist");
            own.setAccessible(true);
            Playlist playlist = (Playlist) own.get(screen);
            // The transform keeps only the asset's start offset, so the metadata must be
            // registered under this same offset.
            long offset = screen.getAssets().openFd(playlist.folder + "/" + playlist.getItemUri(0)).getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

            chooseTrackInfo(screen, 0);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(playlist.getItem(0).title, text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("Days", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertNull(text(info, R.id.shoutcast_text));
            screen.removeDialog(2);

            setUri(playlist.getItem(3), server.url("/live"));
            chooseTrackInfo(screen, 3);
            host.settle();
            info = ShadowDialog.getLatestDialog();
            assertTrue(text(info, R.id.title_text).endsWith("Band - Tune, Live"));
            String stream = text(info, R.id.shoutcast_text);
            assertTrue(stream.contains(screen.getString(R.string.metadata_status_online)));
            assertTrue(stream.contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));
            assertTrue(stream.contains(screen.getString(R.string.metadata_bitrate, 96)));
            screen.removeDialog(2);

            // requests is the expected count after exactly one more hit. The failed stream is
            // fetched once, and neither the same choice after recreate nor anything else fetches
            // it again; the restored dialog shows only the title Live Radio.
            int requests = failing.requests.get() + 1;
            setUri(playlist.getItem(3), failing.url("/live"));
            chooseTrackInfo(screen, 3);
            host.settle();
            assertEquals(requests, failing.requests.get());
            // recreate builds a new activity, so the screen and its playlist are read again from
            // the new instance.
            controller.recreate();
            host.settle();
            screen = controller.get();
            playlist = (Playlist) own.get(screen);
            screen.removeDialog(2);
            chooseTrackInfo(screen, 3);
            host.settle();
            assertEquals(requests, failing.requests.get());
            assertEquals("Live Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

            screen.removeDialog(2);
            // With a missing asset, the dialog shows the title and description and hides the
            // artist.
            setUri(playlist.getItem(0), "missing.wav");
            chooseTrackInfo(screen, 0);
            host.settle();
            info = ShadowDialog.getLatestDialog();
            assertEquals(playlist.getItem(0).title, text(info, R.id.title_text));
            assertEquals(playlist.getItem(0).description, text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));

            // Dialog 3 is shown directly, and its only checked effect is the
            // unable_to_get_track_info toast.
            screen.showDialog(3);
            host.settle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cacheSyncFollowsTheFilesAndThePlayer() {
        ActivityController<Audio267985> controller = host.launch(Audio267985.class);
        TestHost.row(controller.get(), 1).performClick();
        host.settle();
        // The cache now lists morning.wav as cached at a path that does not exist. After the
        // screen resumes, that entry is no longer marked cached.
        host.cacheService.putString("morning.wav", "/gone/morning.wav");
        host.cacheService.putBoolean("morning.wav", true);
        // A full pause, stop, restart and resume cycle triggers the sync. Row 1 (river.wav) was
        // tapped earlier, so it is marked PLAYING, and after the pause button it is marked PAUSED.
        controller.pause().stop().restart().resume();
        host.settle();
        assertFalse(host.cacheService.getItem("morning.wav").cached);
        assertEquals(CacheItem.CacheType.PLAYING, host.cacheService.getType("river.wav"));

        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        controller.pause().stop().restart().resume();
        host.settle();
        assertEquals(CacheItem.CacheType.PAUSED, host.cacheService.getType("river.wav"));
    }

    @Test
    public void screensRunTheAnalyticsSession() {
        a.reset();
        // The screen's own lifecycle runs the session: launching logs app_launch and then a
        // page_view with activity_type Audio, and stopping ends the session.
        ActivityController<Audio267985> controller = host.launch(Audio267985.class);
        assertTrue(Analytics.isEnabled());
        assertEquals("app_launch", a.events().get(0).name);
        assertEquals("com.mivorio.dev698257.app747228", a.events().get(0).parameters.get("package_name"));
        assertEquals("page_view", a.events().get(1).name);
        assertEquals("Audio", a.events().get(1).parameters.get("activity_type"));
        controller.pause().stop();
        assertFalse(Analytics.isEnabled());
    }

    @Test
    public void bothScreensTakeTheToolbarColourAndShowNoUp() {
        for (Class<? extends MivorioActivity> type : Arrays.asList(Audio267985.class, Audio267986.class)) {
            MivorioActivity screen = host.launch(type).get();
            int barColour = ThemeUtils.getAttrColor(screen, android.R.attr.colorPrimary);
            // Both screens expect opaque 0xFF212121 as colorPrimary, and the music controls
            // background must be a ColorDrawable of that same colour.
            assertEquals(0xFF212121, barColour);
            View controls = screen.findViewById(R.id.music_controls);
            assertEquals(barColour, ((ColorDrawable) controls.getBackground()).getColor());
            // The up arrow is not shown, yet selecting android.R.id.home is still handled and
            // finishes the screen.
            assertEquals(0, screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertTrue(screen.isFinishing());
        }
    }
}
