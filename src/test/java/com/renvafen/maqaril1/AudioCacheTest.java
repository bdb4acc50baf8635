/*
 * Robolectric tests of the audio cache service against a local HTTP server on port 18765. They
 * cover downloads started from the context menu or a DOWNLOAD intent, HTML and 404 answers,
 * cancelling, deleting, playback from the cached copy, and the merging, saving and reloading of
 * cache files. Each test launches the app through a ServiceHost, records every local broadcast
 * action without the package prefix in events, and waits with host.until. The slow flag makes the
 * server send a first chunk and then block on the release latch, so a download can be acted on
 * mid-transfer.
 */
package com.renvafen.maqaril1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix stripped from recorded actions and prepended to every action and extra key the tests
     * use.
     */
    private static final String P = "com.renvafen.maqaril1.";
    private static final String REMOTE = "http://localhost:18765/remote_tone.ogg";
    /**
     * 40000 bytes filled from a fixed seed, so each run serves the same content and a
     * byte-for-byte comparison catches a truncated file.
     */
    private static final byte[] TONE = new byte[40000];
    static {
        new Random(7).nextBytes(TONE);
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> events = new ArrayList<>();
    /**
     * One-shot latch: after its single countDown, every later wait returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set on the test thread and read on server threads.
     */
    private volatile boolean slow;
    /**
     * The last ERROR broadcast, kept so its extras can be checked.
     */
    private Intent error;
    private HttpServer server;

    /** Serves TONE as audio; /page.ogg as HTML, /missing.ogg as 404; slow: a first chunk or the 404, then waits for release. */
    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The 404 is delayed while slow, so the download stays DOWNLOADING while the test acts
            // on it.
            if (path.equals("/missing.ogg")) {
                awaitRelease();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean page = path.equals("/page.ogg");
            byte[] body = page ? "<html></html>".getBytes() : TONE;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // When slow, 1000 bytes go first and the remaining 39000 follow the release;
                // otherwise the whole body is written and the second write sends 0 bytes.
                int first = slow ? 1000 : body.length;
                out.write(body, 0, first);
                // Flushed so the client gets the first chunk, and reports progress, before the
                // handler blocks.
                out.flush();
                awaitRelease();
                out.write(body, first, body.length - first);
            }
        });
        // A pool, so one handler blocked in awaitRelease does not hold up a second request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR" }) {
            filter.addAction(P + action);
        }
        // An intent that carries categories matches only if the filter lists each one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(P.length()));
                if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
                    error = intent;
                }
            }
        }, filter);
    }

    private void awaitRelease() {
        try {
            if (slow) {
                release.await();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void stop() {
        // Releases any handler still waiting before the server is stopped without delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Calls the activity's context-item handler as a menu selection would, with the given group id
     * and with row as the item id.
     */
    private static void contextItem(Activity activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Starts AudioCacheService with the prefixed action and a single prefixed extra.
     */
    private void startCache(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra." + extra, value));
    }

    /**
     * Puts pinned flag, path, status and progress into one string, so whole records compare in a
     * single assertion.
     */
    private static String record(AudioCacheService cache, String url) {
        CacheItem item = cache.getCacheItem(url);
        return item.pinned + " " + cache.getCachePath(url) + " " + item.status + " " + item.progress;
    }

    @Test
    public void downloadRoundTripRefusesHtmlAndErrors() throws Exception {
        // Every data source reports 60 s, so the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Start.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);

        contextItem(activity, 11, 2);
        // The service is in the foreground while it downloads.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(host.until(() -> events.contains("AudioCache.broadcast.DOWNLOADED")));
        assertTrue(events.toString(), events.containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS")));
        File file = new File(cache.getCachePath(REMOTE));
        // The file is stored in the current cache's directory.
        assertEquals(cache.currentCache.getDirectory(), file.getParent());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(REMOTE).status);
        // Autoplay: with no saved playlist to reload, the service plays the track from its own
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.until(() -> audio.isPlaying()));
        // The downloaded row, 2, is the one playing.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An HTML answer with status 200 and a 404 must each end in ERROR, naming the URL with a
        // non-empty message and leaving no file behind.
        for (String url : new String[]{ "http://localhost:18765/page.ogg", "http://localhost:18765/missing.ogg" }) {
            events.clear();
            startCache("DOWNLOAD", "FROM_URI", url);
            assertTrue(url, host.until(() -> cache.getCacheItem(url).status == CacheItem.Status.ERROR));
            assertTrue(events.contains("AudioCache.broadcast.ERROR"));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }

        events.clear();
        startCache("DOWNLOAD", "FROM_URI", REMOTE);
        // Runs queued work so any reply to the repeated request is recorded.
        host.pump();
        // A save of the earlier results may still report; no second download starts
        assertTrue(events.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(events.contains("AudioCache.broadcast.DOWNLOADING"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Start.launch(host);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Not in the cache yet: it plays from its URL
        PlaybackTest.tapRow(activity, 2);
        assertTrue(host.until(audio::isPlaying));
        assertTrue(audio.isStreaming());
        // Stopped first, so the next isPlaying wait sees a new start.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        startCache("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(host.until(() -> cache.isCached(REMOTE)));

        // The URL no longer answers; the cached copy plays
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        PlaybackTest.tapRow(activity, 2);
        assertTrue(host.until(audio::isPlaying));
        assertFalse(audio.isStreaming());
        assertEquals("Remote Tone", PlaybackTest.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        slow = true;
        Activity activity = Start.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The download blocks after its first 1000 bytes, and PROGRESS shows it is running.
        contextItem(activity, 12, 2);
        assertTrue(host.until(() -> events.contains("FileDownloader.broadcast.PROGRESS")));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // Chosen while the transfer is blocked; pump processes the selection before the server is
        // released.
        contextItem(activity, 13, 2);
        host.pump();
        release.countDown();
        assertTrue(host.until(() -> events.contains("FileDownloader.broadcast.CANCELLED")));
        // The partial file is removed and the item is not counted as cached.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(REMOTE).status);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getCachePath(REMOTE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsThatEndAfterASwitchOfFileLeaveTheForeground() throws Exception {
        slow = true;
        String missing = "http://localhost:18765/missing.ogg";
        Activity activity = Start.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextItem(activity, 12, 2);
        // Its handler blocks before answering 404, so both downloads are open at once.
        startCache("DOWNLOAD", "FROM_URI", missing);
        assertTrue(host.until(() -> events.contains("FileDownloader.broadcast.PROGRESS")
                && cache.getCacheItem(missing).status == CacheItem.Status.DOWNLOADING));
        contextItem(activity, 13, 2);
        host.pump();

        // Another cache file becomes current; then one download is cancelled and the other fails
        cache.switchToFile("Audio458599_cache.dat", false);
        release.countDown();
        assertTrue(host.until(() -> events.containsAll(Arrays.asList("FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR"))));
        assertFalse(cache.isPending(REMOTE));
        assertFalse(cache.isPending(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Activity activity = Start.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        startCache("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(host.until(() -> cache.isCached(REMOTE)));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());

        // The selection deletes the cached copy and its file.
        contextItem(activity, 19, 2);
        assertTrue(host.until(() -> events.contains("AudioCache.broadcast.DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void bindMergesSaveAndLoadReadBack() throws Exception {
        // Never served; it appears only in the second cache file.
        String old = "http://localhost:18765/old.ogg";
        AudioCacheMap shared = new AudioCacheMap(null);
        // The shared file records a stopped download of REMOTE at 5000 bytes.
        shared.setProgress(REMOTE, 5000);
        shared.setStatus(REMOTE, CacheItem.Status.STOPPED);
        shared.save(app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        // The second file records old.ogg as downloaded.
        own.setFilename(old, "old.ogg");
        own.setCached(old, true);
        own.setStatus(old, CacheItem.Status.DOWNLOADED);
        own.save(app, "Audio458599_cache.dat");

        Activity activity = Start.launch(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Starting the app merges the second file into the shared one and deletes it.
        assertTrue(host.until(() -> !app.getFileStreamPath("Audio458599_cache.dat").exists()));
        assertEquals("audio_cache.dat", cache.currentFilename);
        // The merged record is pinned, lies in the current directory, is DOWNLOADED and has
        // progress 0.
        assertEquals("true " + cache.currentCache.getDirectory() + "/old.ogg DOWNLOADED 0", record(cache, old));
        // The shared file's own progress survives the merge.
        assertEquals(5000, cache.getCacheItem(REMOTE).progress);

        // This selection resets the recorded progress of REMOTE to 0.
        contextItem(activity, 18, 2);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);

        startCache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(host.until(() -> events.contains("AudioCache.broadcast.SAVED")));
        // Snapshot of both records as saved, for comparison after the reload.
        String[] saved = { record(cache, old), record(cache, REMOTE) };

        // A new process: the service and its registry are gone
        cache.onDestroy();
        // A fresh host gives a new service instance that must read everything back from the file.
        ServiceHost fresh = new ServiceHost();
        AudioCacheService loaded = fresh.service(AudioCacheService.class);
        startCache("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(fresh.until(() -> loaded.isCached(old)));
        // Both records come back exactly as they were saved.
        assertArrayEquals(saved, new String[]{ record(loaded, old), record(loaded, REMOTE) });
    }
}
