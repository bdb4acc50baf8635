/*
 * Checks the text the app hands to ACTION_SEND, from the options menu and from a row's context
 * menu. Playback runs on the AudioService that ServiceHost creates, and PlaybackTest's helpers do
 * the taps. The share text follows the current state: the playlist title when nothing has been
 * chosen, the playing track while one plays, and otherwise the highlighted track. Remote tracks
 * add their URL. The context cases show how the tags are joined.
 */
package com.renvafen.maqaril1;

import static com.renvafen.maqaril1.PlaybackTest.tap;
import static com.renvafen.maqaril1.PlaybackTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The URL of row 2, which the share text ends with whenever that remote track is shared.
     */
    private static final String REMOTE_URL = "http://localhost:18765/remote_tone.ogg";

    /**
     * JUnit makes a new instance for each test, so each test gets a new host whose constructor
     * clears statics left over from the last test.
     */
    private final ServiceHost host = new ServiceHost();

    /**
     * Takes the next started activity from the shadow's queue, so each call reads the next share;
     * with no share pending the intent is null and this throws.
     */
    private static String sharedText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String shareFromMenu(Activity activity) {
        // Calls the handler directly with the item from the menu that Start.launch let the action
        // bar build.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        return sharedText(activity);
    }

    @Test
    public void optionsShareSendsThePlayingOrSelectedTrack() throws Exception {
        // Gives every source a 60000 ms duration and no preparation delay, so the shadow player
        // can prepare and play any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);

        // Before any track plays or is highlighted, the text names the playlist title.
        assertEquals("Listening to Tones", shareFromMenu(activity));

        tapRow(activity, 1);
        assertTrue(host.until(service::isPlaying));
        assertEquals("Listening to Tone B", shareFromMenu(activity));
        tap(activity, R.id.next);
        // Checking isPlaying alone would pass while track 1 still plays; the index check waits for
        // the move to track 2.
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2));
        assertEquals("Listening to Remote Tone " + REMOTE_URL, shareFromMenu(activity));

        // Nothing plays: the highlighted track
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        // Delivers the stop to the service before prev is tapped.
        host.pump();
        // Moves the highlight from row 2 back to row 1 without starting playback.
        tap(activity, R.id.prev);
        host.pump();
        assertEquals("Listening to Tone B", shareFromMenu(activity));
    }

    @Test
    public void contextShareAddsTheTrackDetails() throws Exception {
        Activity activity = Start.launch(host);
        // Holds the service's own items, so tags set here are what the activity reads when
        // sharing.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // row, title, artist, album, year, expected text
        String[][] cases = {
            { "0", "Tone A", "Artist", "Album", "2001", "Tone A (Artist, Album, 2001)" },
            { "0", "Tone A", "Artist", null, "2001", "Tone A (Artist, 2001)" },
            { "1", "Tone B", null, "Album", "2001", "Tone B (Album, 2001)" },
            { "1", "Tone B", null, "", "2001", "Tone B (2001)" },
            { "2", "Remote Tone", "Artist", null, null, "Remote Tone (Artist) " + REMOTE_URL },
            { "2", "", "Artist", null, null, REMOTE_URL },
        };
        // Each case sets all four tags, so values from an earlier case on the same row do not
        // carry over; null and empty tags are both left out, as in "Tone B (2001)".
        for (String[] c : cases) {
            int row = Integer.parseInt(c[0]);
            AudioItem item = playlist.getItem(row);
            item.title = c[1];
            item.artist = c[2];
            item.album = c[3];
            item.year = c[4];
            // The item id picks the row, and group 4 selects share; TrackInfoTest uses group 6 for
            // track info.
            RoboMenuItem share = new RoboMenuItem(row);
            share.setGroupId(4);
            activity.onContextItemSelected(share);
            assertEquals("Listening to " + c[5], sharedText(activity));
        }
    }
}
