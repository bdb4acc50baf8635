/*
 * Tests the shuffle and repeat modes in two ways. The first test taps the activity's indicator
 * buttons and, after each tap, checks the toast, the stored preference, the ticked menu items, the
 * repeat icon and the service's Playlist. It then finishes the screen and launches a new one on a
 * new ServiceHost, which must read the stored modes back into both the menu and the new service's
 * playlist. The second test works on bare Playlist objects and checks which index advance and
 * previous reach under each mode.
 */
package com.renvafen.maqaril1;

import static com.renvafen.maqaril1.PlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * Each test instance gets its own ServiceHost, which is passed to Start.launch and asked for
     * the running AudioService.
     */
    private final ServiceHost host = new ServiceHost();

    /** Opens the options menu as the user does and checks the two ticked mode items. */
    private static void assertTicked(Activity activity, int shuffleId, int repeatId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared before it is read, so its checked states show the modes set since
        // the menu was built.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleId).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
    }

    private static int repeatIcon(Activity activity) {
        // getCreatedFromResId gives the resource the button's drawable was made from, so icons are
        // compared by resource id.
        return shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void indicatorsSwitchStoreAndApplyTheModes() throws Exception {
        // Every source the shadow player opens reports a 60000 ms length with no preparation
        // delay, so no track ends during this test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);
        // This is the preferences file the test expects the app to write both modes to, so each
        // tap's stored value can be checked.
        SharedPreferences prefs = activity.getSharedPreferences("com.renvafen.maqaril1.AudioActivity", Context.MODE_PRIVATE);

        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTicked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_off);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The order is copied when shuffle turns on, so later steps compare against that order
        // even if the playlist's list changes.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        // Sorting a separate copy proves the order is a permutation of 0 to 3, with each index
        // once, and leaves the play order untouched.
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

        // Play with nothing highlighted starts the shuffled order, and next follows it
        tap(activity, R.id.play);
        // With nothing highlighted, play must start at order.get(0); for example, order [2, 0, 3,
        // 1] plays 2 first and then, after next, 0.
        assertTrue(host.until(() -> service.isPlaying() && playlist.getCurrentIndex() == order.get(0)));
        tap(activity, R.id.next);
        assertTrue(host.until(() -> service.isPlaying() && playlist.getCurrentIndex() == order.get(1)));

        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTicked(activity, R.id.shuffle_mode_off, R.id.repeat_mode_off);
        // With shuffle off, next moves on from the playing track in list order and wraps: if
        // order.get(1) is 3, next is (3 + 1) % 4 = 0.
        int next = (order.get(1) + 1) % 4;
        tap(activity, R.id.next);
        assertTrue(host.until(() -> service.isPlaying() && playlist.getCurrentIndex() == next));

        // Each repeat tap moves one step through ONE_TRACK, ALL_TRACKS and back to OFF; each row
        // holds the stored name and the toast text.
        String[][] cycle = {
            { "ONE_TRACK", "Repeating the current track" },
            { "ALL_TRACKS", "Repeating all tracks" },
            { "OFF", "Repeat is off" },
        };
        // The menu item that must be ticked after each step, read in parallel with cycle.
        int[] ticks = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < cycle.length; i++) {
            tap(activity, R.id.indicator_repeat);
            assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][0], prefs.getString("REPEAT_MODE", null));
            assertEquals(cycle[i][0], service.getRepeatMode().name());
            assertTicked(activity, R.id.shuffle_mode_off, ticks[i]);
            // Only ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
            // icon.
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp, repeatIcon(activity));
        }

        // A new screen, with new services, shows the stored modes and hands them on
        tap(activity, R.id.indicator_shuffle);
        // The loop ended on OFF with shuffle off, so these two taps leave shuffle on and repeat at
        // ONE_TRACK, the values the new screen must show.
        tap(activity, R.id.indicator_repeat);
        activity.finish();
        ServiceHost newHost = new ServiceHost();
        Activity again = Start.launch(newHost);
        assertTicked(again, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(again));
        // Besides the menu, the new service's playlist must carry both modes.
        Playlist handed = newHost.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, handed.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, handed.repeatMode);
    }

    /**
     * Builds four unplayed asset items, t0 to t3. When indexes are given, it switches to SHUFFLE
     * and uses them as the shuffle order exactly as given; with none, it leaves the mode as a new
     * Playlist has it.
     */
    private static Playlist playlist(int... shuffleOrder) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < 4; i++) {
            playlist.items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.Source.ASSET));
        }
        if (shuffleOrder.length > 0) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            List<Integer> order = new ArrayList<>();
            for (int index : shuffleOrder) {
                order.add(index);
            }
            playlist.shuffleOrder = order;
        }
        return playlist;
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        // A new playlist has no current track, so the first automatic advance lands on 0 and the
        // second on 1.
        Playlist sequential = playlist();
        assertTrue(sequential.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, sequential.getCurrentIndex());
        assertTrue(sequential.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, sequential.getCurrentIndex());
        sequential.setCurrentIndex(3);
        // Repeat off: a track that ends stops the list, a tap wraps
        assertFalse(sequential.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(3, sequential.getCurrentIndex());
        // A manual advance wraps from 3 to 0 even with repeat off.
        assertTrue(sequential.advance(Playlist.Advance.MANUAL));
        assertEquals(0, sequential.getCurrentIndex());
        // previous wraps from 0 to 3 and then steps back from 3 to 2.
        sequential.previous();
        assertEquals(3, sequential.getCurrentIndex());
        sequential.previous();
        assertEquals(2, sequential.getCurrentIndex());

        // ONE_TRACK keeps an automatic advance on 2, but a manual advance still moves on to 3.
        sequential.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(sequential.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, sequential.getCurrentIndex());
        assertTrue(sequential.advance(Playlist.Advance.MANUAL));
        assertEquals(3, sequential.getCurrentIndex());
        // ALL_TRACKS lets an automatic advance wrap from 3 to 0.
        sequential.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(sequential.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, sequential.getCurrentIndex());

        // For order [2, 0, 3, 1], advances follow the order: none to 2, then 0. previous steps
        // back from 0 to 2, and from 2, the first in the order, wraps to the last entry, 1. From 1
        // an automatic advance fails with repeat off; with ALL_TRACKS it wraps to 2.
        Playlist shuffled = playlist(2, 0, 3, 1);
        assertTrue(shuffled.advance(Playlist.Advance.MANUAL));
        assertEquals(2, shuffled.getCurrentIndex());
        assertTrue(shuffled.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, shuffled.getCurrentIndex());
        shuffled.previous();
        assertEquals(2, shuffled.getCurrentIndex());
        shuffled.previous();
        assertEquals(1, shuffled.getCurrentIndex());
        assertFalse(shuffled.advance(Playlist.Advance.AUTOMATIC));
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(shuffled.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, shuffled.getCurrentIndex());
    }
}
