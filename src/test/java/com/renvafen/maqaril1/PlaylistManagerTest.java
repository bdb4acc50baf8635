/*
 * Tests Audio458599_PlaylistManager, an IntentService that is started with action intents (LOAD,
 * EXPAND, SAVE, CANCEL) and answers with local broadcasts. The @Before receiver collects those
 * broadcasts in arrival order, and next() turns each one into "NAME STATUS" text so a test can
 * assert the sequence. Between steps the tests read the manager's static current playlist and
 * getStatus. The tests cover an expand, save and load round trip with stale, missing, empty and
 * malformed files; cancelling queued work; and the Audio458599 screen loading, refreshing and
 * saving the playlist across its lifecycle.
 */
package com.renvafen.maqaril1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." and a name; broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PMA = "com.renvafen.maqaril1.Audio458599.PlaylistManager.";
    private static final String PME = "com.renvafen.maqaril1.PlaylistManager.extra.";
    private static final String FILE = "Audio458599_playlist.json";
    /**
     * The rows text Start.describe must contain once the playlist is built from the track
     * resources.
     */
    private static final String ROWS = "Row 1: Tone A\nRow 2: Tone B\nRow 3: Remote Tone\nRow 4: Live Stream\nTrack:";
    private static final String KEY = "Audio458599/playlist_867633_367906_458599";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver in arrival order and drained from the front by next().
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PMA + "broadcast." + name);
        }
        // An intent whose categories are not all in the filter is not delivered, so the default
        // category is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // An explicit intent that names the manager class, so startService reaches it directly.
        return new Intent(PMA + "action." + action, null, app, Audio458599_PlaylistManager.class);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(PME + "FILENAME", filename);
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(PME + "FILES_RES_ID", R.array.Audio458599_track_files)
                .putExtra(PME + "TITLES_RES_ID", R.array.Audio458599_track_titles)
                .putExtra(PME + "DESCRIPTIONS_RES_ID", R.array.Audio458599_track_descriptions)
                .putExtra(PME + "TRACK_TYPES_RES_ID", R.array.Audio458599_track_types)
                .putExtra(PME + "FILENAME", FILE).putExtra(PME + "SAVE_AFTER_EXPANDING", true);
    }

    /** The next broadcast from the manager, as "NAME STATUS". */
    private String next() {
        // Fails the test if the condition is not reported true by host.until.
        assertTrue(host.until(() -> !received.isEmpty()));
        Intent intent = received.remove(0);
        String status = intent.getStringExtra(PME + "STATUS");
        // Skips the prefix and "broadcast.", which is 10 characters; for example,
        // PLAYLIST_NOT_LOADED with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
        return intent.getAction().substring(PMA.length() + 10) + (status != null ? " " + status : "");
    }

    private PlaylistStatus status() {
        return Audio458599_PlaylistManager.getStatus(app);
    }

    private static String titles(List<AudioItem> items) {
        StringBuilder out = new StringBuilder();
        for (AudioItem item : items) {
            // Each title is followed by ';', so four items give four separators and an empty list
            // gives "".
            out.append(item.title).append(';');
        }
        return out.toString();
    }

    @Test
    public void expandSaveAndLoadRoundTrip() throws Exception {
        Audio458599_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(KEY, "Audio458599").build());
        app.startService(expand());
        // With SAVE_AFTER_EXPANDING, EXPANDED must come before SAVED.
        assertEquals("PLAYLIST_EXPANDED", next());
        Playlist expanded = Audio458599_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone A;Tone B;Remote Tone;Live Stream;", titles(expanded.items));
        assertEquals("PLAYLIST_SAVED", next());
        assertEquals(PlaylistStatus.SAVED, status());

        // The current playlist is cleared, so the LOAD result can only come from the file.
        Audio458599_PlaylistManager.setCurrentPlaylist(null);
        app.startService(load(FILE));
        assertEquals("PLAYLIST_LOADED", next());
        assertEquals(expanded.items, Audio458599_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(PlaylistStatus.FRESH, status());

        // The file is now older than 1 ms
        Thread.sleep(5);
        // A 1 ms maximum age against a file at least 5 ms old must give STALE.
        app.startService(load(FILE).putExtra(PME + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", next());
        // A missing file is a not-loaded case, while an empty name gives an ERROR broadcast.
        app.startService(load("missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());
        app.startService(load(""));
        assertEquals("ERROR ERROR_LOADING", next());
        // Valid JSON in which items is a number rather than a list, so the load must fail with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"items\": 1}".getBytes("UTF-8"));
        }
        app.startService(load("bad.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", next());
    }

    @Test
    public void cancelEndsTheWorkItFinds() {
        Audio458599_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(KEY, "Audio458599").build());
        // The manager is started first so its worker thread exists before the search below.
        host.service(Audio458599_PlaylistManager.class);
        ShadowLooper worker = null;
        // IntentService names its worker thread IntentService[name], which is how the worker's
        // looper is found.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[Audio458599_PlaylistManager]")) {
                worker = shadowOf(looper);
            }
        }
        // The worker holds LOAD and EXPAND until CANCEL has gone through onStartCommand
        worker.pause();
        // Both jobs queue on the paused worker; CANCEL is sent while they wait.
        app.startService(load(FILE));
        app.startService(expand());
        app.startService(intent("CANCEL"));
        host.pump();
        // Once released, each queued job must report itself cancelled, in queue order, and the
        // status must end at the last one, CANCELLED_EXPANDING.
        worker.unPause();
        assertEquals("ERROR CANCELLED_LOADING", next());
        assertEquals("ERROR CANCELLED_EXPANDING", next());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void screenLoadsRefreshesAndSavesTheSavedPlaylist() throws Exception {
        // A saved copy that differs from the track resources
        Playlist.Expander old = new Playlist.Expander(KEY, "Audio458599");
        // A single asset track titled Saved Tone, so the saved copy can be told apart from the
        // four resource tracks.
        old.setTracks(new String[]{ "tone_a.ogg" }, new String[]{ "Saved Tone" }, new String[]{ "" }, new String[]{ "asset" });
        Audio458599_PlaylistManager.setCurrentPlaylist(old.build());
        app.startService(intent("SAVE").putExtra(PME + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", next());

        host.bindAll();
        // setup runs the screen through create, start and resume.
        ActivityController<Audio458599> screen = Robolectric.buildActivity(Audio458599.class).setup();
        Audio458599 activity = screen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("PLAYLIST_LOADED", next());
        // "Track:" right after row 1 shows that only the saved single row is listed.
        assertTrue(Start.describe(activity).contains("Row 1: Saved Tone\nTrack:"));
        assertEquals("PLAYLIST_SAVED", next());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while expanding and must collapse once
        // EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED", next());
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(Start.describe(activity).contains(ROWS));
        assertEquals("PLAYLIST_SAVED", next());
        // Reads the file back with Playlist.Loader and requires the same items as the manager's
        // current playlist.
        Playlist.Loader file = new Playlist.Loader();
        file.load(app, FILE);
        assertEquals(file.playlist.items, Audio458599_PlaylistManager.getCurrentPlaylist().items);

        // Leaving the screen saves it again
        app.deleteFile(FILE);
        // The file is deleted first, so the SAVED broadcast and the file's existence can only come
        // from this stop.
        screen.pause().stop();
        assertEquals("PLAYLIST_SAVED", next());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Coming back reloads it
        screen.restart();
        // A restart must load the file again.
        assertEquals("PLAYLIST_LOADED", next());
        screen.stop().destroy();
    }
}
