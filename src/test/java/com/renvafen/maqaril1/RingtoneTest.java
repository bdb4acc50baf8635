/*
 * Tests setting a track as ringtone, notification or alarm sound from the track context menu,
 * handled through SetRingtoneService. setUp mounts external storage, puts LegacyMediaStore under
 * the media authority, and collects RINGTONE_SET and ERROR broadcasts in order in results. The
 * first test grants everything and, for each sound type, checks the copied file's bytes, the media
 * row the default points at and its type flags. The second walks through refusals and failures: a
 * live stream, no phone radio, an uncached remote track, a refused insert, denied storage, and the
 * write-settings confirmation with its accept and refuse paths.
 */
package com.renvafen.maqaril1;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private LegacyMediaStore media;
    private ServiceHost host;

    /**
     * The media store as the device shows it to this app (target API 28): rows keep the file path
     * the app gives. Robolectric's own provider is the API 29+ one, which refuses that column.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * insert returns id N for the N-th row, so defaultRow maps an id back to rows.get(N - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * When set, insert returns null, as a store that refuses the row would.
         */
        boolean refusing;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refusing) {
                return null;
            }
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Only args[0] is compared with each row's DATA path; matching rows are cleared rather
         * than removed, so the ids of later rows still point at the right index.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                    row.clear();
                    count++;
                }
            }
            return count;
        }

        /**
         * Queries, types and updates are not served; these return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return null;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // The copies go to public external directories, which need mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // media is the MediaStore authority, so the app's MediaStore inserts and deletes reach
        // this provider.
        media = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter("com.renvafen.maqaril1.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.renvafen.maqaril1.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replace("com.renvafen.maqaril1.SetRingtoneService.", ""));
            }
        }, filter);
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app, then confirms through
        // Settings.System.canWrite that it took effect.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The media store row the default sound of this type points at. */
    private ContentValues defaultRow(int type) {
        Uri uri = getActualDefaultRingtoneUri(app, type);
        // A null when no default of this type has been set.
        return (uri != null) ? media.rows.get((int) ContentUris.parseId(uri) - 1) : null;
    }

    private File copied(String directory) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), "tone_a.ogg");
    }

    @Test
    public void grantedSoundsAreCopiedAndMadeDefault() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        canWriteSettings(true);
        Activity activity = Start.launch(host);
        byte[] asset;
        // The source asset bytes, which every copy must match.
        try (InputStream in = app.getAssets().open("Audio458599/tone_a.ogg")) {
            asset = in.readAllBytes();
        }
        // Each row holds the context-menu group id, the RingtoneManager type, the public directory
        // and the media flag column for one sound.
        Object[][] kinds = {
                { 1, TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { 2, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { 3, TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM } };
        for (Object[] kind : kinds) {
            int before = results.size();
            // The entry for row 0, Tone A, in this kind's menu group.
            activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, (Integer) kind[0]));
            assertTrue(host.until(() -> results.size() > before));
            assertEquals("RINGTONE_SET", results.get(before));
            File file = copied((String) kind[2]);
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            ContentValues row = defaultRow((Integer) kind[1]);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            // flag == kind compares rows by reference, so only the current kind's flag must be
            // true and the other two false.
            for (Object[] flag : kinds) {
                assertEquals(flag == kind, row.getAsBoolean((String) flag[3]));
            }
        }
    }

    @Test
    public void refusalsAndFailuresSetNothing() throws Exception {
        // Only storage is granted here; write settings is allowed through the app op.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWriteSettings(true);
        Activity activity = Start.launch(host);

        // A live stream is refused before anything starts
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 3, 1));
        // The toast must appear and no service may be started.
        assertEquals("A live stream cannot be set as " + app.getString(R.string.ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // Without a phone radio there is no ringtone: not offered, and refused if asked for
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // entry returns null because the ringtone item is not in the menu.
        assertNull(TrackInfoTest.entry(activity, 0, 1));
        // A hand-built item in group 1 still reaches the ringtone path, which must refuse with the
        // Wi-Fi message.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // A remote track that is not cached has no file to copy
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 2, 2));
        // Row 2 is the remote track; with no cached file, the service must send ERROR.
        assertTrue(host.until(() -> !results.isEmpty()));
        assertEquals("[ERROR]", results.toString());

        // A media store that refuses the row leaves the default sound alone
        media.refusing = true;
        // Tone A as notification while the store refuses rows: ERROR, and no default notification
        // is set.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 2));
        assertTrue(host.until(() -> results.size() == 2));
        assertEquals("[ERROR, ERROR]", results.toString());
        assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        media.refusing = false;

        // Storage denied: the request waits for the answer, and a refusal copies nothing
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, selecting the item must request the permission with request code 2
        // and start nothing yet.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 2));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial delivered for that request must leave no service started.
        activity.onRequestPermissionsResult(2, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(app).peekNextStartedService());

        // Without the write-settings grant the user is asked first; agreeing opens the settings
        // page and the sound is set when the grant comes back
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted again but write settings is not, so the alarm choice must first show
        // the confirmation dialog.
        canWriteSettings(false);
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 3));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings page must be opened for this package, with the grant checked when its
        // result comes back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.renvafen.maqaril1",
                settings.getAction() + " " + settings.getData());
        canWriteSettings(true);
        // The grant is in place before the result arrives, so the pending alarm request runs and
        // broadcasts RINGTONE_SET.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(host.until(() -> results.size() == 3));
        assertEquals("RINGTONE_SET", results.get(2));
        // The alarm copy is removed, so the last part can check that nothing is copied again.
        assertTrue(copied(Environment.DIRECTORY_ALARMS).delete());

        // Refusing clears the request: a later grant does not replay it
        canWriteSettings(false);
        // The same alarm request, this time refused in the dialog.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 3));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        canWriteSettings(true);
        ((Audio458599) activity).onActivityResult(50, Activity.RESULT_OK, null);
        // A later RESULT_OK with the grant in place starts no service and copies no file, so the
        // refused request was dropped.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(copied(Environment.DIRECTORY_ALARMS).exists());
    }
}
