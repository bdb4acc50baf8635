/*
 * Drives the player screen under Robolectric. Each test launches it with Start.launch, taps
 * buttons and list rows, moves the main looper's clock, then checks both AudioService and the
 * views. ShadowMediaPlayer's info provider sets each track's length and any scheduled error, so
 * track ends and failures come at known clock times. The static helpers are package-private, and
 * ModesTest imports tap from here. The tests cover play, pause, seek, next, previous and stop;
 * next and previous with nothing playing; the end of a track under each repeat mode; and two kinds
 * of playback failure.
 */
package com.renvafen.maqaril1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final ServiceHost host = new ServiceHost();

    /** The row's view as the list shows it, scrolled into view. */
    static View row(Activity activity, int row) {
        // RecyclerView only binds holders for laid-out positions, and
        // findViewHolderForAdapterPosition returns null otherwise. The scroll and the 100 ms idle
        // make the row exist before itemView is read.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle(100);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    static void tapRow(Activity activity, int row) {
        row(activity, row).performClick();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs the tasks due in that span, so
        // timers the screen posts fire as time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void playPauseNextStop() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);

        tapRow(activity, 1);
        assertTrue(host.until(service::isPlaying));
        // Row 1 is the track titled Tone B.
        assertEquals("Tone B", text(activity, R.id.track_title));
        assertEquals(View.GONE, visibility(activity, R.id.play));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(activity, R.id.time_total));
        // After 2.5 s of clock the label must read 0:02, and it must match the seek bar's progress
        // run through the same TimeFormatter.
        idle(2500);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(activity, R.id.time_current));

        // A drag reports its progress as the user's
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        tap(activity, R.id.pause);
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));
        assertEquals(View.GONE, visibility(activity, R.id.pause));
        // While paused, the current-time label must be hidden 500 ms later and shown again 500 ms
        // after that.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));

        tap(activity, R.id.play);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The same track goes on where it paused
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The position must be at least 30000 because playback resumes from where the drag left
        // it; a restart from 0 would fail this.
        assertTrue(service.getPosition() >= 30000);

        tap(activity, R.id.next);
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2));
        assertEquals("Remote Tone", text(activity, R.id.track_title));
        tap(activity, R.id.prev);
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1));
        assertEquals("Tone B", text(activity, R.id.track_title));

        // Stop is an options-menu item, so it is selected on the activity directly.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));
    }

    /** The row the list shows as current, -1 for none. */
    static int highlighted(Activity activity) {
        // Each of the four rows is scrolled into view and checked. The inner assert fails if a
        // second row is activated, so the result is -1 or the one activated row.
        int found = -1;
        for (int i = 0; i < 4; i++) {
            if (row(activity, i).isActivated()) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void withNothingPlayingNextAndPreviousOnlyMoveTheHighlight() throws Exception {
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);
        assertEquals(-1, highlighted(activity));
        // From none to the first, then on; previous wraps from the first to the last
        int[] buttons = { R.id.next, R.id.next, R.id.prev, R.id.prev };
        // Read pairwise with buttons: next from none gives 0, next gives 1, prev gives 0, and prev
        // from the first row wraps to 3.
        int[] rows = { 0, 1, 0, 3 };
        for (int i = 0; i < buttons.length; i++) {
            tap(activity, buttons[i]);
            host.pump();
            assertEquals(rows[i], highlighted(activity));
        }
        // Neither button starts playback: the service stays Stopped with no current item, and the
        // title shows No track.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(null, service.getCurrentItem());
        assertEquals("No track", text(activity, R.id.track_title));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        // Each track is 1000 ms long, so each idle(1100) passes the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);

        // Repeat off: the next track, then a stop after the last
        tapRow(activity, 2);
        assertTrue(host.until(service::isPlaying));
        idle(1100);
        host.pump();
        // With repeat off, the end of row 2 moves on to row 3; the end of row 3, the last, stops
        // playback and clears the title.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(host.until(service::isPlaying));
        idle(1100);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(activity, R.id.track_title));

        // One track: the same again
        tap(activity, R.id.indicator_repeat);
        // The one repeat tap above moved the mode from OFF to ONE_TRACK.
        tapRow(activity, 3);
        assertTrue(host.until(service::isPlaying));
        idle(1100);
        assertTrue(host.until(service::isPlaying));
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        // A position under 1000 on the same index shows that track 3 started again rather than
        // stopping at its end.
        assertTrue(service.getPosition() < 1000);

        // All tracks: wraps to the first
        tap(activity, R.id.indicator_repeat);
        // The second repeat tap set ALL_TRACKS, and track 3 ends during this idle, so playback
        // wraps to row 0.
        idle(1100);
        assertTrue(host.until(service::isPlaying));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(activity, R.id.track_title));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // Every source reports 60 s but has MEDIA_ERROR_UNKNOWN scheduled at 500 ms, so any track
        // that starts fails half a second in.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        // Setting this URL as the data source throws IOException, so the remote row fails before
        // it can start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/remote_tone.ogg"), new IOException());
        Activity activity = Start.launch(host);
        AudioService service = host.service(AudioService.class);

        // The source cannot be opened
        tapRow(activity, 2);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote Tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));

        // The player reports an error while playing
        tapRow(activity, 0);
        assertTrue(host.until(service::isPlaying));
        // 600 ms passes the error scheduled at 500 ms.
        idle(600);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Tone A", text(activity, R.id.track_title));
    }
}
