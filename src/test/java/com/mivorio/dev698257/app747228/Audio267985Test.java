/*
 * Drives the Audio267985 screen through TestHost, from launch through row taps, playback buttons,
 * the options menu, the shuffle and repeat indicators and recreation. After each action that
 * reaches the audio service, host.settle() runs the pending work before any assertion. The tests
 * read player state from host.audioService and the stored modes from the screen's
 * SharedPreferences.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** Audio267985 from its launcher start: list, playback controls, modes and recreation. */
@RunWith(RobolectricTestRunner.class)
public class Audio267985Test {
    private final TestHost host = new TestHost();

    /**
     * Builds a throwaway menu from a PopupMenu anchored on the list, then runs create and prepare
     * in that order, so each item's checked state matches the current modes.
     */
    static Menu optionsMenu(android.app.Activity screen) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static boolean visible(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensAndListsItsTracks() {
        Audio267985 screen = host.launch(Audio267985.class).get();
        // The four titles come from the screen's track resources; the last one is a stream.
        assertEquals(Arrays.asList("Morning", "River", "Night", "Live Radio"), TestHost.rowTitles(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnThePlayer() {
        Audio267985 screen = host.launch(Audio267985.class).get();
        // Row 1 is "River"; its playing state then shows in the pause button, the title and an
        // enabled seek bar.
        TestHost.row(screen, 1).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertFalse(visible(screen, R.id.play));
        assertTrue(visible(screen, R.id.pause));
        assertEquals("River", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());

        // From River, next gives Night and previous returns to River, so the playlist index moves
        // by one each way.
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Night", host.audioService.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("River", host.audioService.getNowPlayingText());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audioService.isPaused());
        assertTrue(visible(screen, R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view blinks: it is hidden after 500 ms and shown again
        // after another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop is reached only through the options menu, and afterwards the play button shows
        // again.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertTrue(visible(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreStored() {
        Audio267985 screen = host.launch(Audio267985.class).get();
        // The screen stores its modes in this preferences file, as enum names under the
        // REPEAT_MODE and PLAYLIST_MODE keys.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev698257.app747228.AudioActivity", Context.MODE_PRIVATE);
        Playlist playlist = host.audioService.getPlaylist();

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step is
        // written to the preferences and applied to the service's playlist.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The menu is rebuilt here, so its checked item comes from the mode set by the click
        // above.
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // One shuffle click moves from SEQUENTIAL to SHUFFLE. Choosing the shuffle-off menu item
        // then stores SEQUENTIAL again.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The repeat mode is back to OFF after the three indicator clicks above.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void recreationKeepsTheStatusTextAndTheOpenInfoDialog() {
        ActivityController<Audio267985> controller = host.launch(Audio267985.class);
        Audio267985 screen = controller.get();
        TestHost.row(screen, 0).performClick();
        host.settle();
        // The info fields are set directly, so the dialog shown with id 2 has content for the
        // recreated screen to restore.
        screen.trackInfoTitle = "Morning";
        screen.trackInfoDescription = "A short morning tune";
        screen.showingTrackInfo = true;
        screen.showDialog(2);

        // Recreating makes a new Activity instance, which must restore both the title and the open
        // dialog with its text.
        controller.recreate();
        host.settle();
        Audio267985 recreated = controller.get();
        assertNotEquals(screen, recreated);
        assertEquals("Morning", ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
