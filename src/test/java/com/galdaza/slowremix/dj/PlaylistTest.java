/*
 * Checks how a playlist's previous and next move the current index under each repeat mode and
 * under shuffle, on the three Slow Remix tracks. One playlist is carried through all steps, so
 * each step depends on the state the last one left.
 */
package com.galdaza.slowremix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

/**
 * The rules that the player's previous and next follow, which the screens' controls and a
 * track's end rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void previousAndNextFollowRepeatAndShuffle() {
        // A path is set before building, as the screens do.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio566296/playlist_1006431_845159_566296";
        Playlist playlist = builder.fromResources(RuntimeEnvironment.getApplication(),
                R.array.Audio566296_track_files, R.array.Audio566296_track_titles,
                R.array.Audio566296_track_descriptions, R.array.Audio566296_track_types).build();

        // Without a current track, both go to the first
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        // next with no current track lands on index 0, the first track.
        assertEquals(0, playlist.getCurrentIndex());
        // Index -1 clears the current track again.
        playlist.setCurrentIndex(-1);
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // Repeat off: previous stays on the first track, next stops on the last
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // Index 2 is the last of the three tracks.
        playlist.setCurrentIndex(2);
        // false reports that next could not move; the index stays on the last track.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // One track: a track's end stays on it, while the user's next moves on
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // AUTOMATIC is a track's end, MANUAL the user's next.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // All tracks: previous on the first wraps to the last
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffle: an order that holds each track once, which next and previous walk
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The bag is the shuffled order of indexes that next and previous walk.
        List<Integer> order = playlist.shuffleBag;
        assertEquals(new HashSet<>(List.of(0, 1, 2)), new HashSet<>(order));
        // Starts on the second entry of the order, so one next and two previous stay inside the
        // bag.
        playlist.setCurrentIndex(order.get(1));
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.previous());
        // Two previous steps from order[2] go back through order[1] to order[0].
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
    }
}
