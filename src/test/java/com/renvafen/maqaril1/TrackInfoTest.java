/*
 * Tests the track info dialog that a row's context menu entry in group 6 opens, and the parser for
 * stream status pages. PlatformDialogs sends showDialog and removeDialog to Activity's own code,
 * so dialogs are prepared and restored as on a device. Tag rows get their tags from
 * ShadowMediaMetadataRetriever, keyed by asset offset or URL. The live row fetches its status from
 * an HttpServer, and between fetches the test changes the server's page, its gate and its request
 * count.
 */
package com.renvafen.maqaril1;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.PlatformDialogs.class)
public class TrackInfoTest {
    /**
     * Null until serve runs; stopServer stops it after each test.
     */
    private HttpServer server;
    /**
     * Body served for the status page; null makes the handler answer 404. Volatile because the
     * server thread reads it.
     */
    private volatile String page;
    /**
     * The handler awaits this before it answers. A count of zero lets it pass at once; a latch of
     * count 1 holds the response until the test counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counted before the gate wait, so the test can tell that a request reached the server while
     * its answer is still held.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Managed dialogs as the platform runs them: Robolectric's own leave a removed dialog on
     * screen, skip onPrepareDialog on a second show and drop the dialogs on rotation.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @Implementation protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The entry of this group in the context menu a long press on the row opens. */
    static MenuItem entry(Activity activity, int row, int group) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled in and the looper idled before its holder is read.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu the way a long press would, through the row view's own context menu
        // creation.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the row offers no entry of that group.
        return null;
    }

    /** Opens the row's track info and waits for the info dialog. */
    private static Dialog info(ServiceHost host, Activity activity, int row) {
        activity.onContextItemSelected(entry(activity, row, 6));
        // Waits for a showing AlertDialog, which appears only after the background read ends.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's sections: title, then each shown section's text (hidden ones are left out). */
    private static String shown(Dialog dialog) {
        // For example "Track info: Sine A|Tone Maker|2020|A short bundled tone.|": each visible
        // section is followed by '|'.
        StringBuilder out = new StringBuilder(((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": ");
        for (int id : new int[]{ R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                out.append(text.getText()).append('|');
            }
        }
        return out.toString();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal queued by the click before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tagRowsShowTheirTagsAndTheDialogSurvivesRotation() throws Exception {
        ServiceHost host = new ServiceHost();
        Activity activity = Start.launch(host);
        // Asset sources are keyed by their offset in the package, read from the same asset here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource toneA;
        DataSource toneB;
        // The same assets the app plays, so these data sources carry the offsets the app's reads
        // are keyed by.
        try (AssetFileDescriptor a = activity.getAssets().openFd("Audio458599/tone_a.ogg");
             AssetFileDescriptor b = activity.getAssets().openFd("Audio458599/tone_b.ogg")) {
            toneA = DataSource.toDataSource(a.getFileDescriptor(), a.getStartOffset(), a.getLength());
            toneB = DataSource.toDataSource(b.getFileDescriptor(), b.getStartOffset(), b.getLength());
        }
        // Tone A has no album, so the album section stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(toneA, METADATA_KEY_TITLE, "Sine A");
        ShadowMediaMetadataRetriever.addMetadata(toneA, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(toneA, METADATA_KEY_YEAR, "2020");
        // Tone B's read throws, yet the dialog still opens, using the item's own fields.
        ShadowMediaMetadataRetriever.addException(toneB, new IllegalArgumentException("unreadable"));
        // Only an album for the remote track; its title comes from the item.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18765/remote_tone.ogg", METADATA_KEY_ALBUM, "Far Away");

        Dialog dialog = info(host, activity, 0);
        String toneAInfo = "Track info: Sine A|Tone Maker|2020|A short bundled tone.|";
        assertEquals(toneAInfo, shown(dialog));

        // With PlatformDialogs, the real Activity saves the managed dialog and shows a new
        // instance in the recreated activity.
        activity.recreate();
        host.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertFalse(dialog.isShowing());
        assertTrue(restored.isShowing());
        assertEquals(toneAInfo, shown(restored));
        // The old activity is destroyed, so later entries go through the recreated one.
        activity = restored.getOwnerActivity();
        close(restored);

        // A read that fails still shows the item's own title; a tag without title keeps it too
        dialog = info(host, activity, 1);
        assertEquals("Track info: Tone B|A second bundled tone.|", shown(dialog));
        close(dialog);
        assertEquals("Track info: Remote Tone|Far Away|A tone downloaded from the server.|",
                shown(info(host, activity, 2)));
    }

    private void serve() throws Exception {
        // Serves the status page the live row's info is fetched from.
        server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                gate.await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Test
    public void liveRowShowsTheStreamStatusOrFallsBack() throws Exception {
        serve();
        // Fields in the order the parse test shows: current 3, online 1, peak 10, max 100, unique
        // 2, bitrate 128, then the name, which keeps its comma.
        page = "<html><body>3,1,10,100,2,128,Night, Tune</body></html>";
        ServiceHost host = new ServiceHost();
        Activity activity = Start.launch(host);
        // The dialog joins the stream lines with the platform separator.
        String nl = System.getProperty("line.separator");

        Dialog dialog = info(host, activity, 3);
        assertEquals("Track info: Live Stream" + nl + nl + "Night, Tune|Stream is online" + nl
                + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl + "Max listeners: 100" + nl
                + "Bitrate: 128 kbps|A live stream from the server.|", shown(dialog));
        close(dialog);

        // No page (404), then no server: the item's own title and description
        String fallback = "Track info: Live Stream|A live stream from the server.|";
        page = null;
        dialog = info(host, activity, 3);
        assertEquals(fallback, shown(dialog));
        close(dialog);

        // Cancelling the progress dialog cancels the fetch: no info dialog follows
        gate = new CountDownLatch(1);
        int before = requests.get();
        activity.onContextItemSelected(entry(activity, 3, 6));
        // Taken before cancelling so its final state can be checked afterwards.
        TrackInfoTask task = ((Audio458599) activity).trackInfoTask;
        // Waits until the handler holds the request; only then is the latest dialog the progress
        // dialog.
        assertTrue(host.until(() -> requests.get() > before));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // Lets the held request finish so the task can reach FINISHED.
        gate.countDown();
        assertTrue(host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertTrue(task.isCancelled());
        // No info dialog replaced the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());

        // With no server, the connection fails and the same fallback is shown as for 404.
        server.stop(0);
        server = null;
        assertEquals(fallback, shown(info(host, activity, 3)));
    }

    @Test
    public void statusPagesParseOrGiveEmpty() {
        // Each field is trimmed, and the name keeps its inner commas and spaces: " A, B ,C " gives
        // "A, B ,C".
        ShoutcastInfo info = ShoutcastInfo.parse(" 5, 0 ,7,50,4,64,A, B ,C ");
        assertEquals("5 0 7 50 4 64 A, B ,C", info.currentListeners + " " + info.online + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getName());
        // Tags are stripped regardless of case or attributes, leaving the seven fields.
        assertEquals("Song", ShoutcastInfo.parse("<HTML><BODY class=x>1,1,1,1,1,1,Song</BODY></HTML>").getName());
        // No input, six fields without a name, and a non-numeric count all return the same empty()
        // instance.
        for (String bad : new String[]{ null, "", "1,1,1,1,1,1", "1,1,x,1,1,1,Song" }) {
            assertSame(bad, ShoutcastInfo.empty(), ShoutcastInfo.parse(bad));
        }
    }
}
