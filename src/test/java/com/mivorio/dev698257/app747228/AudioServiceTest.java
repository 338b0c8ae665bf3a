/*
 * Tests AudioService directly. The service is created and bound with Robolectric, given a playlist
 * built from the Audio267985 track resources, and driven through onStartCommand intents. State is
 * read back from the broadcasts the application recorded and from the most recently created
 * ShadowMediaPlayer. The file also tests InterstitialHelperBase through a subclass that sets the
 * timing and whether anything is shown.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioService from its bind and its actions; audio focus; the interstitial helper. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for intent actions, broadcast actions and extras; each is completed with a name
     * such as PLAY, STATE_CHANGED or TRACK_INDEX.
     */
    private static final String ACTION = "com.mivorio.dev698257.app747228.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev698257.app747228.broadcast.";
    private static final String EXTRA = "com.mivorio.dev698257.app747228.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void bind() {
        // Every data source reports a 3000 ms duration and prepares with no delay, so preparation
        // finishes when the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listener runs for each new media player, so the player field always holds the newest
        // one. The completion and volume checks below depend on this.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The binder returned for the START action must hold a reference to the same service
        // instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(ACTION + "START"));
        service = (AudioService) binder.serviceReference.get();
        assertSame(created, service);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Sets the storage key before the tracks are added. Each addTracks array has one entry per
        // track, and the entries are matched by index.
        expander.storageKey = "Audio267985/list";
        playlist = expander.addTracks(app, R.array.Audio267985_track_files, R.array.Audio267985_track_titles,
                R.array.Audio267985_track_descriptions, R.array.Audio267985_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * An index below 0 leaves out the TRACK_INDEX extra. Idling the main looper afterwards runs
     * the work the service posted.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        if (index >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast so far, oldest first, including
     * broadcasts from earlier sends.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(BROADCAST + "STATE_CHANGED")) states.add(i.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    /**
     * Returns the latest broadcast with the given name, or null if none was sent.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(BROADCAST + name)) found = i;
        }
        return found;
    }

    @Test
    public void playPauseStopAndSkip() {
        send("PLAY", 1);
        // Playing index 1 passes through Preparing before Playing, and the same broadcast carries
        // the current item.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(0, playing.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("River", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        assertEquals("River", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(service.isTrackLoaded());
        // The duration is the 3000 ms set by the media info provider in bind.
        assertEquals(3000, service.getDuration());

        // A seek broadcasts the new position at once, with no looper idle needed.
        service.seekTo(1500);
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // NEXT while paused moves from River to Night. PREVIOUS then goes back to index 1 and
        // leaves the service Playing.
        send("NEXT", -1);
        assertEquals("Night", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop, the now-playing text falls back to the no_track string and the position
        // reads -1.
        assertEquals(app.getString(R.string.no_track), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Index 2 is followed by index 3. When a track completes, the next one starts Preparing,
        // and it advances once the looper idles. When index 3, the last track, completes with
        // repeat off, the service stops.
        send("PLAY", 2);
        player.invokeCompletionListener();
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, playlist.getCurrentIndex());
        player.invokeCompletionListener();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK restarts the same index, 1, when the track completes.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index, 3, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsIsReported() {
        // Opening item 3's URI throws, so the service ends Stopped, and the ERROR broadcast
        // carries the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(3).uri), new IOException("no route"));
        send("PLAY", 3);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("no route"));
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        send("PLAY", 0);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the service's latest audio focus request and calls it by hand to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.2 and keeps playing, and a regain restores 1. A
        // full loss pauses playback, and a regain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    /** A caller's interstitial: its timing and whether anything is shown are set by the test. */
    static final class Interstitial extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Interstitial(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected void destroy() {
        }

        @Override
        protected boolean load(Activity activity) {
            return true;
        }

        @Override
        protected boolean showInterstitial(Activity activity) {
            return shows;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }
    }

    @Test
    public void interstitialRunsTheActionOnceAtItsTiming() {
        final int[] runs = new int[1];
        Runnable action = () -> runs[0]++;
        // The static counter is compared with its value at the start, so counts left by other
        // tests don't matter.
        int handledBefore = AdManager.interstitialsHandled;

        // BEFORE_SHOW and AFTER_SHOW each run the action once during show. ON_CLOSE with nothing
        // shown still runs it during show.
        new Interstitial(InterstitialTiming.BEFORE_SHOW, true).show(null, action);
        assertEquals(1, runs[0]);
        new Interstitial(InterstitialTiming.AFTER_SHOW, true).show(null, action);
        assertEquals(2, runs[0]);
        new Interstitial(InterstitialTiming.ON_CLOSE, false).show(null, action);
        assertEquals(3, runs[0]);

        // With ON_OPEN, show alone does not run the action; it runs once the opened and closed
        // callbacks have both fired.
        Interstitial onOpen = new Interstitial(InterstitialTiming.ON_OPEN, true);
        onOpen.show(null, action);
        assertEquals(3, runs[0]);
        onOpen.onInterstitialOpened();
        onOpen.onInterstitialClosed();
        assertEquals(4, runs[0]);
        assertEquals(handledBefore + 5, AdManager.interstitialsHandled);

        // With the helper registered and waiting for an item, playing index 2 and pausing make it
        // record Night and clear the waiting flag; unregistering afterwards keeps this test from
        // affecting others.
        InterstitialHelperBase.register(app);
        InterstitialHelperBase.awaitingItem = true;
        send("PLAY", 2);
        send("PAUSE", -1);
        assertEquals("Night", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregister(app);
    }
}
