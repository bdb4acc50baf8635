/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each result through local broadcasts. CANCEL is acted on in onStartCommand on
 * the main thread, so it can interrupt work that is already running. Each status change is written
 * to private SharedPreferences, so the static query helpers read the latest persisted status
 * rather than an instance field. The playlist being worked on is held in a static field: EXPAND
 * and SAVE operate on it, so a successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.renvafen.maqaril1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458599_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them and cancel them.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * In-memory copy of the persisted status; it is read when building error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared here, so every later intent handled by the same instance
     * sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives individual service instances within the process.
     */
    private static Playlist currentPlaylist;

    public Audio458599_PlaylistManager() {
        super("Audio458599_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.LOAD", null, context, Audio458599_PlaylistManager.class);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, the file is missing or an
     * IOException occurs. Only the cancelled and FAILED cases leave the status unchanged, so it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        this.loader = new Playlist.Loader();
        Playlist result = null;
        try {
            long loadTimestampMs = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.state == Playlist.Loader.State.FAILED) {
                return null;
            }
            // Example: the file was stamped 2000 ms before the load and the limit is 1000 ms, so
            // it is STALE; a timestamp in the future (negative age) is also treated as STALE.
            long playlistAgeMilliseconds = loadTimestampMs - this.loader.timestamp;
            if (maxAgeMilliseconds > 0L && (playlistAgeMilliseconds < 0L || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The status becomes FRESH and AudioService is told about the playlist before the
            // caller broadcasts the load.
            result = new Playlist(this.loader, this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        }
        catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status, so any context in the process can check it without a reference
     * to the service. Enum valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.renvafen.maqaril1.Audio458599.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.renvafen.maqaril1.Audio458599.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast. Success returns early, before those error lines.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(toSave);
            try {
                Playlist.Loader saver = this.loader;
                saver.state = Playlist.Loader.State.SAVING;
                DataOutputStream output = null;
                try {
                    // MODE_PRIVATE replaces any existing file with this name.
                    output = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    saver.write(output);
                    saver.state = Playlist.Loader.State.COMPLETED;
                }
                catch (IOException e) {
                    // The loader is marked FAILED and the exception is rethrown so the outer
                    // handler reports ERROR_SAVING.
                    saver.state = Playlist.Loader.State.FAILED;
                    throw e;
                }
                finally {
                    // Close runs even if flush throws; an IOException from either also reaches the
                    // outer catch and is reported as a save error.
                    if (output != null) {
                        try {
                            output.flush();
                        }
                        finally {
                            output.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences are touched, so it stays current even if they are
     * unavailable. commit writes synchronously, so an immediate getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences("com.renvafen.maqaril1.Audio458599.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The current status goes into the broadcast so receivers can tell which operation failed and
     * why.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio458599_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio458599_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio458599_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is allowed
        // to finish its write.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.Loader.State.LOADING || this.loader.state == Playlist.Loader.State.SAVING)) {
            this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME");
                // createLoadIntent always supplies 0; the one-day default applies only to intents
                // built elsewhere.
                long maxAgeMilliseconds = intent.getLongExtra("com.renvafen.maqaril1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist fetched = this.loadPlaylist(filename, maxAgeMilliseconds);
                // A cancellation is checked before the result is looked at, so a cancelled load is
                // reported as CANCELLED_LOADING even if a playlist came back. && binds tighter
                // than ||.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (fetched != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = fetched;
                    broadcastIntent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.PLAYLIST_ID", fetched.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers the cause, such as STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader ended FAILED.
                    broadcastIntent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already set by an earlier LOAD or by
                // setCurrentPlaylist; without one the result is ERROR_EXPANDING.
                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand.id;
                boolean saveAfterExpanding = false;
                // All four ids are used as string-array resource ids, and 0 is not a valid id, so
                // callers must supply every one of them.
                int filesResId = intent.getIntExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.renvafen.maqaril1.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.renvafen.maqaril1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.renvafen.maqaril1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String unexpandedFilename = intent.getStringExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME");
                // Saving requires the flag and a filename that is not empty; a missing filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(unexpandedFilename) && intent.getBooleanExtra("com.renvafen.maqaril1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, toExpand.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.Expander(toExpand.id, toExpand.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.Expander trackExpander = this.expander;
                            // The expanded playlist takes its base URL and default artist, album
                            // and image from the playlist being expanded.
                            trackExpander.baseUrl = toExpand.baseUrl;
                            trackExpander.defaultArtist = toExpand.defaultArtist;
                            trackExpander.defaultAlbum = toExpand.defaultAlbum;
                            trackExpander.defaultImage = toExpand.defaultImage;
                            expanded = trackExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }
                // A cancel that arrived during expansion wins over any result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified, then the static playlist is replaced and the
                    // broadcast is sent, and only after that is the optional save run.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, unexpandedFilename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so it can flag
        // the loader and expander while the worker is busy with them. The CANCEL intent is still
        // passed to super and is queued, but onHandleIntent ignores it.
        if (intent != null && "com.renvafen.maqaril1.Audio458599.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any expander still
            // pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
