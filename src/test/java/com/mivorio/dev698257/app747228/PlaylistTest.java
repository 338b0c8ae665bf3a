/*
 * Checks Playlist rules on a four-track list built from the Audio267985 array resources. The rules
 * covered are index bounds, next and previous under each repeat mode, shuffle, content equality
 * versus identity, lookups by item and uri, and which resource sets are expandable. Every test
 * builds fresh playlists through tracks, so no state passes between tests.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The assertions below rely on this list having four tracks: Morning at 0, river.wav at 1,
     * Night at 2 and a live stream at 3.
     */
    private Playlist tracks(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio267985/list";
        expander.repeatMode = repeat;
        return expander.addTracks(app, R.array.Audio267985_track_files, R.array.Audio267985_track_titles,
                R.array.Audio267985_track_descriptions, R.array.Audio267985_track_types).build();
    }

    @Test
    public void currentIndexAndItems() {
        Playlist p = tracks(Playlist.RepeatMode.OFF);
        // A new playlist has no current track, so the index is -1 and the item is null. getItem
        // returns null outside 0..3 rather than throwing.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(4));
        assertNull(p.getItem(-1));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertEquals("Night", p.getCurrentItem().title);
        assertEquals("Audio267985", p.folder);
        assertTrue(p.getItem(3).type.isLiveStream());
        assertTrue(p.getItem(0).isAsset());
        // An out-of-range index such as 9 resets the current index to -1; the previous value of 2
        // is not kept.
        p.setCurrentIndex(9);
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, new Playlist.PlaylistExpander(app).build().size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = tracks(Playlist.RepeatMode.OFF);
        // With repeat OFF and no current track, next starts at 0. From the last track, 3, next
        // returns -1 and leaves the index at 3. From 0, previous stays at 0.
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        off.setCurrentIndex(3);
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(0, off.previous());

        Playlist all = tracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways, so next goes from 3 to 0 and previous goes from 0 back to 3.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, all.previous());

        Playlist one = tracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when the track ended; a MANUAL next still advances from 1 to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndChangesTheOrderOnly() {
        Playlist p = tracks(Playlist.RepeatMode.OFF);
        Playlist same = tracks(Playlist.RepeatMode.OFF);
        assertTrue(p.sharesOrderWith(same));
        p.setCurrentIndex(2);
        Set<Integer> seen = new HashSet<Integer>();
        boolean changed = false;
        // Each round reshuffles and then takes three MANUAL steps from index 2. Seeing four
        // distinct indices means the shuffled order reaches every track once, and changed records
        // whether any round differed from the unshuffled copy.
        for (int round = 0; round < 20; round++) {
            p.setCurrentIndex(2);
            p.shuffle();
            changed |= !p.sharesOrderWith(same);
            seen.clear();
            p.setCurrentIndex(2);
            seen.add(2);
            for (int i = 0; i < 3; i++) seen.add(p.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(4, seen.size());
        }
        assertTrue(changed);
        // Index 0 still holds Morning after shuffling, so shuffle changes the play order without
        // moving items in the list.
        assertEquals("Morning", p.getItem(0).title);
        assertFalse(p.sharesOrderWith(null));
    }

    @Test
    public void identityAndLookups() {
        Playlist p = tracks(Playlist.RepeatMode.OFF);
        Playlist copy = tracks(Playlist.RepeatMode.OFF);
        // isSamePlaylist compares content across two separate builds, while isSameAs holds only
        // for the same object.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSameAs(copy));
        assertTrue(p.isSameAs(p));
        assertFalse(p.isSamePlaylist(null));
        assertEquals(2, p.indexOf(copy.getItem(2)));
        // AudioItem.empty() is not in the list, so the result is -1. Uri lookups match the bare
        // file name such as river.wav, not the folder path.
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(1, p.indexOfUri("river.wav"));
        assertEquals(-1, p.indexOfUri("nothing.wav"));
        assertEquals("river.wav", p.getItemUri(1));
    }

    @Test
    public void onlyTheSecondScreenIsExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio267986_track_types, R.array.Audio267986_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio267985_track_types, R.array.Audio267985_track_files));
    }
}
