/*
 * Runs the audio download cache as an Android service. It keeps the in-memory map for one cache
 * file (currentCache, named by currentFilename), starts the downloader, loader, saver and updater
 * services by intent, and learns their outcomes through four local broadcast receivers registered
 * in onCreate and removed in onDestroy. Maps are shared with those services through a static
 * registry keyed by filename, so a save or load hands a map over by name alone. Starting a
 * download raises a counter and puts the service in the foreground. When reported download ends
 * bring the counter to zero, the current map is saved if it changed and the foreground
 * notification is dropped. State changes are re-announced to the rest of the app as local
 * AudioCache broadcasts.
 */
package com.renvafen.maqaril1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by delegating item queries and updates to currentCache. The rest of the
 * class keeps currentCache, its file on disk and the download and foreground state in step.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so none of
     * the send methods may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed as deleteListener on each map this service adopts: at field init, in switchToFile
     * and in a merge load. It turns a map's delete result into DELETED, or into ERROR carrying the
     * unable_to_delete_file message with the local path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUrl, String localPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUrl, localPath);
            } else {
                broadcastErrorFor(fromUrl, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * Name of the cache file whose map is currentCache. It starts empty, and the loader receiver
     * treats empty as "no file yet", accepting any plain load.
     */
    String     currentFilename    = "";
    /**
     * Created at field init with mapListener but without statusListener, which onCreate attaches.
     * onDestroy sets it to null, which is why the CacheManager methods below check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);

    /**
     * Registry from cache filename to map, created on the first putCache. Being static, it lets
     * this service and the services it starts exchange a map knowing only the filename.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null or empty key is ignored. A null map removes the entry, so putCache(name, null) is how
     * a file is dropped; this branch also avoids handing a null value to ConcurrentHashMap, which
     * rejects nulls.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (map != null) {
                caches.put(key, map);
            } else {
                caches.remove(key);
            }
        }
    }
    /**
     * Returns null for an empty key, before any putCache has run, or for an unregistered file.
     * switchToFile treats null as "not in memory, load it from disk".
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (caches != null) {
                return caches.get(key);
            }
        }

        return null;
    }

    /**
     * Prefix for per-file boolean keys in the SharedPreferences file named after this class; for
     * example, filename "a.cache" is stored under "notfound_a.cache".
     */
    private final static String NOTFOUND_FILE_PREF_PREFIX = "notfound_";
    /**
     * True only if markNotFound has stored the flag for this filename; an empty filename gives
     * false. Unlike markNotFound, this calls length() on filename, so filename must not be null.
     */
    static boolean isNotFoundMarked(Context context, String filename) {
        boolean marked = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                marked = prefs.getBoolean(NOTFOUND_FILE_PREF_PREFIX + filename, false);
            }
        }
        return marked;
    }
    /**
     * Writes with apply(), which queues the write and returns without waiting for it to reach
     * disk. Null or empty filenames are ignored. Nothing in this class clears the flag once it is
     * set.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_FILE_PREF_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stamped whenever an item's status changes through statusListener, and when a load or merge
     * is applied. It is compared with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Both times start at 0, so a fresh service reports no change until the first status change.
     * Example: a change stamped at 1500 after a save at 1200 gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The four receivers are created and registered in onCreate, and unregistered and set to null
     * in onDestroy. The null checks in onCreate keep each one registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set only when AudioCacheSaver reports SAVED for savingFilename. A cancelled or failed save
     * leaves it unchanged, so hasChanged stays true and a later saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * File with a save in flight, or empty. startSaving refuses a second save of the same name
     * until a saver result clears it, and unloadCache keeps that file's registry entry meanwhile.
     */
    private String savingFilename;
    /**
     * File to load once the running save ends. Each saver result loads it and then clears it;
     * loadFile and a matching LOADED also clear it, so the same name is not loaded twice.
     */
    private String queuedFilename = "";
    /**
     * File with a load in flight. loadFile skips a repeat request for the same name until a loader
     * result resets this to empty.
     */
    private String loadingFilename;

    /**
     * Obtained in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder      notificationBuilder;
    /**
     * Number of downloads started in the foreground and not yet ended. Each reported end of a
     * pending or current-file download decrements it. It is clamped at zero, and reaching zero
     * saves the map if changed and leaves the foreground.
     */
    private int                             activeDownloads;
    /**
     * URIs of downloads in progress, or null when there are none. Each removal site resets it to
     * null once it is empty, and isPending tests for null first.
     */
    private Set<String>               pendingDownloads;
    /**
     * Creates the set on first use. Adding a URI already present leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Built once and reused both for the foreground notification and for progress updates. Channel
     * id "audio_cache" matches the channel created in onCreate on API 26 and up. setOnlyAlertOnce
     * keeps repeated progress updates silent, and setOngoing stops the user from dismissing the
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and send through LocalBroadcastManager
     * only, so listeners must register there, not with the system. This one announces a completed
     * save of the named cache file.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load has been switched to, or after a merge load has been folded into the
     * current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by save and load cancellation; the FILENAME extra alone does not tell which of the
     * two was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used for save and load
     * failures and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * ERROR naming the failing item and a readable message, as used for failed deletions.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renvafen.maqaril1.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional second receiver of status changes, called after the local broadcast whenever it is
     * non-null.
     */
    private StatusListener externalListener;
    /**
     * Attached to currentCache and to any map switched to. Each status change stamps
     * lastChangeTime, so the next saveIfChanged writes the file, and then broadcasts STATUS_CHANGE
     * with the enum name of the status and the item URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvafen.maqaril1.extra.STATUS", status.name());
            intent.putExtra("com.renvafen.maqaril1.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };
    /**
     * Null-safe for both the set and the URI, and false when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Announces a finished download. The FROM_URI and TO_PATH extras let listeners locate the
     * cached file.
     */
    final void broadcastDownloaded(String fromUrl, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same extras as DOWNLOADED, sent once a cached file has been removed from disk.
     */
    final void broadcastDeleted(String fromUrl, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for filename, it creates an empty map, registers it and starts a
     * load, and the empty map stays current until the loader reports. With a registered map, it
     * re-attaches this service's listeners, which unloadCache may have cleared. When merge is set,
     * it folds the previous current map into that map before switching to it.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap nextCache = getCache(filename);
        if (nextCache == null) {
            // On this path the merge flag has no effect: the previous map is simply replaced.
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            loadFile(filename);
        } else {
            nextCache.deleteListener = mapListener;
            nextCache.statusListener = statusListener;
            if (merge && currentCache != null && nextCache != currentCache) {
                // Items of the old current map are merged into nextCache, not the reverse, so the
                // registered map is the one kept.
                nextCache.merge(currentCache);
            }
            currentCache = nextCache;
        }
        // Updated on both paths, so later downloads carry the new name in AUDIO_CACHE_FILENAME.
        currentFilename = filename;
    }
    
    /**
     * Registers the map under filename before starting AudioCacheSaver, so the saver can look it
     * up by that name. A save of the same filename already in flight is not repeated.
     * startForegroundService obliges the saver to call startForeground soon after it starts on API
     * 26 and up.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cacheMap);
            intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver, and skips the filename
     * while loadingFilename still holds it. Clearing a matching queuedFilename keeps a later saver
     * result from loading the same file a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }
    /**
     * Saves currentCache under the given name. onStartCommand substitutes currentFilename when the
     * requested name is empty.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }
    /**
     * Detaches the file's map from this service. While that file is being saved its registry
     * entry stays, because AudioCacheSaver looks the map up by filename.
     */
    final void unloadCache(String filename) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap != null) {
            // With its listeners cleared, a map that is no longer current cannot stamp
            // lastChangeTime or send broadcasts.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            // Without this check the saver would find no map under the name of the file it is
            // saving.
            if (!filename.equals(savingFilename)) {
                putCache(filename, null);
            }
        }
    }
    /**
     * Saves the current map under currentFilename. startSaving ignores an empty name, so nothing
     * is saved before a file has been chosen.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Ignores any result whose filename is not savingFilename, so a stale result from an earlier
     * save cannot end the current one. Each of the three outcomes frees the saving slot and then
     * loads a queued file if there is one; only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.maqaril1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped before the SAVED broadcast, so listeners that check for changes on
                    // receipt already see the map as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before loadFile runs, so the queued load, or any new save, starts
                    // with the slot free.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.renvafen.maqaril1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save does not update lastSaveTime, so the map still counts as
                    // changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.renvafen.maqaril1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries no filename, so listeners cannot tell from this
                    // broadcast which file failed to save.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. With MERGE_AND_DELETE set, a different cache file is
     * folded into the current one and then removed. Without it, a plain load is applied only if it
     * is still for the current filename, or the service has none yet.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Every action reads FILENAME. LOADED needs it non-empty; the other actions compare it
         * with loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.maqaril1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load is a request to fold another cache file into the current one.
                    // It is applied only when the loaded file differs from currentFilename and its
                    // map is registered.
                    if (intent.getBooleanExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A file cannot be merged into itself; merged stays false and nothing is
                        // broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCache(filename);
                            // With no map registered for the file there is nothing to merge, and
                            // the file on disk is left untouched.
                            if (cacheMap != null) {
                                // The loaded map becomes current below, so it needs this service's
                                // listeners before any of its statuses change.
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != currentCache && currentCache != null) {
                                    // Merge the items of the current cache into the loaded one
                                    cacheMap.merge(currentCache); // Called before currentCache is set to anything else
                                }
                                // The loaded map now occupies the registry slot for
                                // currentFilename, so the next save writes the merged items to
                                // currentFilename and not to filename.
                                currentCache = cacheMap;
                                putCache(currentFilename, currentCache);

                                // The merged file is no longer needed: delete it
                                File defaultFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is expected to live.
                                String defaultPath = defaultFile.getAbsolutePath();
                                if (defaultFile.exists()) {
                                    // The delete result is ignored, so a failed delete is not
                                    // reported to listeners.
                                    FileDeleteTask cleanup = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {}
                                    });
                                    cleanup.execute(new String[]{defaultPath});
                                }

                                // Flag that this lookup should be skipped in future:
                                markNotFound(AudioCacheService.this, filename);

                                // Removes the old registry name only; the same map stays
                                // registered under currentFilename.
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it out.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || currentFilename == null || currentFilename.length() == 0) {
                        // switchToFile picks up the map registered for filename and merges into it
                        // the map that was current while loading.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping marks the merged result as unsaved, so items recorded before
                        // the load finished get written back to the file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Reset only after switchToFile, so a loadFile call made inside
                        // switchToFile for this same name is still skipped as a repeat.
                        loadingFilename = "";
                    }
                }
            } else if ("com.renvafen.maqaril1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                // Only the load in flight can be cancelled; cancellations for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.renvafen.maqaril1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                // A missing merge source produces no error broadcast, while a missing file for the
                // plain load in flight does.
                if (intent.getBooleanExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE", false)) {
                    /*
                        Flag that this lookup should be skipped in future:
                    */
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.renvafen.maqaril1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
                // Errors from merge lookups are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into a file other than
     * the current one. Only keys still pending count down activeDownloads. A SAVED for a key that
     * is not pending still broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqaril1.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvafen.maqaril1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false);
                    // Autoplay is honoured here when the updater result carries the flag and the
                    // PendingIntent.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException, which is swallowed so the download
                                // bookkeeping below still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Failed to send pending intent
                            }
                        }
                    }
                    // For a pending key the set entry is removed first and emptied to null, then
                    // the foreground counter is updated.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Counts down and clamps at zero. The last ending download saves the map
                        // if it changed and calls stopForeground(true), which also removes the
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no DOWNLOADED or ERROR broadcast; only the pending
                // bookkeeping is undone.
                String key = intent.getStringExtra("com.renvafen.maqaril1.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled like CANCELLED: the pending entry and the counter are released with no
                // broadcast.
                String key = intent.getStringExtra("com.renvafen.maqaril1.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Accepts a FileDownloader broadcast when AUDIO_CACHE_FILENAME names the current file or
     * currentCache already holds the URI. Status updates go only to currentCache, and a download
     * for another file is finished by handing it to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFilename when it starts, so after
            // a switch to another file the result no longer counts as current.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // hasItem still lets a download be recorded when it started under another
                    // filename but its URI is in the current map, for example after a merge moved
                    // the item here.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renvafen.maqaril1.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI as pending even when this service did not start the
                        // download, so its end event releases the entry and counts down.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renvafen.maqaril1.extra.TO_PATH");
                        // Cached is set before the status, so listeners reacting to the
                        // STATUS_CHANGE broadcast already see the item as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Failed to send pending intent
                                }
                            }
                        }
                        // Taken before the pending entry is removed below, because isPending would
                        // be false afterwards.
                        boolean sourceIsForeground = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Downloads that were neither current nor pending do not touch the
                        // counter, so they cannot end the foreground early.
                        if (sourceIsForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also took the update, so a download started
                    // for another file is also written into that file by the updater.
                    if (!isCurrent) {
                        // Not the current cache: let AudioCacheUpdater update the item in its file.
                        String toPath = intent.getStringExtra("com.renvafen.maqaril1.extra.TO_PATH");
                        // Filename, URI and path must all be non-empty; otherwise the updater is
                        // not started and the other file keeps its old entry.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.renvafen.maqaril1.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // Set after putExtras, so these values replace any extras of the same
                            // name copied above.
                            updaterIntent.putExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.renvafen.maqaril1.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.renvafen.maqaril1.extra.PATH", toPath);
                            // Started as a foreground service, so on API 26 and up the updater has
                            // to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.renvafen.maqaril1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // Both counts default to 0 when the downloader leaves them out.
                        long transferred = intent.getLongExtra("com.renvafen.maqaril1.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.renvafen.maqaril1.extra.TOTAL_BYTES", 0L);

                        // Show only the file name part of the destination path
                        String destPath = intent.getStringExtra("com.renvafen.maqaril1.extra.TO_PATH");
                        // Keeps only the text after the last separator; for example
                        // "/data/files/audio/a1.mp3" shows as "a1.mp3". Backslash is tried only
                        // when there is no slash, and a path with neither separator is shown
                        // whole.
                        String destName = "";
                        if (destPath != null) {
                            destName = destPath;
                            int head = destName.lastIndexOf('/');
                            if (head < 0) {
                                head = destName.lastIndexOf('\\');
                            }
                            if (head >= 0) {
                                destName = destName.substring(head + 1);
                            }
                        }
                        NotificationCompat.Builder b = getNotificationBuilder();
                        // NotificationCompat takes int progress values, so the long byte counts
                        // are cast; indeterminate is false because a total is known.
                        Notification notification = b.setContentText(destName).setProgress((int) total, (int) transferred, false).build();
                        // Posting under the id passed to startForeground updates the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.renvafen.maqaril1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // The map records CANCELLED only for items it holds; the counter handling
                        // below does not depend on that.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Unlike DOWNLOADED, a cancel only touches pendingDownloads and the counter
                    // for foreground downloads, even when the current cache no longer holds it.
                    boolean sourceIsForeground = (isCurrent || isPending(fromUri));
                    if (sourceIsForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renvafen.maqaril1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A message from the downloader is forwarded with the URI; without one, only
                    // the generic ERROR with an empty FILE is sent.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.renvafen.maqaril1.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Like CANCELLED, the pending entry and counter are released even if the
                    // current map no longer holds the URI.
                    boolean sourceIsForeground = (isCurrent || isPending(fromUri));
                    if (sourceIsForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
        /**
         * Declared on the receiver but sent through the service's localBroadcastManager; it tells
         * listeners where the file is being written.
         */
        final void broadcastDownloading(String fromUri, String localPath) {
            Intent intent = new Intent();
            intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUri);
            intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", localPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind receives a new LocalBinder wrapping this service, so bound callers can use the
        // CacheManager methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, since every receiver registration below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here, before any download() call consults NetworkUtils.isAvailable.
        NetworkUtils.init(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id must match "audio_cache" in
        // getNotificationBuilder, or the foreground notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                        this.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            // Low importance and the settings below keep download notices silent and hidden on the
            // lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map, or the shared AudioCacheMap.EMPTY instance, with a fresh map, so
        // this service's listener is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        currentCache.statusListener = statusListener;
        // Listens for all five FileDownloader actions. CATEGORY_DEFAULT matches the category the
        // senders add.
        if (downloaderReceiver == null) {
            // Create an intent filter to listen to the broadcast sent with the action "DOWNLOADED"
            IntentFilter downloadFilter = new IntentFilter("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.renvafen.maqaril1.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.renvafen.maqaril1.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.renvafen.maqaril1.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.renvafen.maqaril1.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //! Register dynamic receivers
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            // Create an intent filter to listen to the broadcast sent with the action "SAVED"
            IntentFilter saveFilter = new IntentFilter("com.renvafen.maqaril1.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.renvafen.maqaril1.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.renvafen.maqaril1.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //! Register dynamic receivers
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // A newly registered saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Create an intent filter to listen to the broadcast sent with the action "LOADED"
            IntentFilter loadFilter = new IntentFilter("com.renvafen.maqaril1.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.renvafen.maqaril1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.renvafen.maqaril1.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.renvafen.maqaril1.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //! Register dynamic receivers
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // Likewise, a newly registered loader receiver starts with no load in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Create an intent filter to listen to the broadcast sent with the action "SAVED"
            IntentFilter updateFilter = new IntentFilter("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            //! Register dynamic receivers
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the saver's result for that save is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged stops an earlier save of the same file
            // from blocking this last one.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into the destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with an action; the action must be one of the four below, or
        // START, to have any effect.
        String action = intent.getAction();
        if (action.equals("com.renvafen.maqaril1.AudioCache.action.START")) {
            // Sent only to start the service
        } else if (action.equals("com.renvafen.maqaril1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if that is also empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save happens only when a change was stamped after the last
            // completed save.
            boolean ifChanged = intent.getBooleanExtra("com.renvafen.maqaril1.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.renvafen.maqaril1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.renvafen.maqaril1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
            // These extras map one-to-one onto download()'s parameters; a missing AUTOPLAY_INTENT
            // arrives as null.
            boolean overwrite = intent.getBooleanExtra("com.renvafen.maqaril1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.renvafen.maqaril1.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.renvafen.maqaril1.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null-safe after onDestroy; otherwise applied to whichever map is current at call time.
     */
    public final void setProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    @Override
    public final void setCached(String uri, boolean isCached) {
        // Delegates to: AudioCacheMap currentCache
        if (currentCache != null) {
            currentCache.setCached(uri, isCached);
        }
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A queued download never overwrites, never autoplays and passes no PendingIntent.
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false for a null cache, an empty URI or no network. Only a
     * started download counts in activeDownloads and puts the service in the foreground.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // Checked before anything else, so a repeated request neither restarts the download nor
        // adds to activeDownloads.
        if (isPending(fromUri)) {
            // Already downloading, no need to repeat
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // READY is set before ALREADY_IN_CACHE is sent, and the status change also
                    // stamps lastChangeTime through statusListener.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.renvafen.maqaril1.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUri);
                    intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // With no network, the item's status stays unchanged and the method returns false.
            if (NetworkUtils.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs(); // Make sure the cache directory exists
                // The new local filename is stored before getPath, so TO_PATH below resolves to
                // the file about to be written.
                String toFilename = currentCache.makeFilename(fromUri);
                currentCache.setFilename(fromUri, toFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUri);
                intent.putExtra("com.renvafen.maqaril1.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.renvafen.maqaril1.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY", autoPlay);
                // Records which cache file the download belongs to, so results that arrive after a
                // switch can be routed to AudioCacheUpdater.
                intent.putExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.renvafen.maqaril1.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.renvafen.maqaril1.extra.OVERWRITE", false);

                // Refuse HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.renvafen.maqaril1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                NotificationCompat.Builder b = getNotificationBuilder();
                Notification notification = b.setContentText("").build();
                // Counted and placed in the foreground before FileDownloader starts, so the end
                // events that decrement the counter have something to count down.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                this.startService(intent);

                // Recorded as pending, which makes a repeated request for the same URI return at
                // the top of this method.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns false for a null cache, an empty URI or an entry that is not cached. When the file
     * is already missing, the entry is marked uncached at once with no broadcast. A cached entry
     * with an empty path returns true with nothing changed.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 ||
                !currentCache.isCached(fromUri)) {
            return false;
        }
        // The path is read before deletion, so DELETED and error broadcasts can report it.
        String path = currentCache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback updates currentCache as it stands when the result arrives, then
                // broadcasts DELETED, or ERROR with the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            currentCache.setCached(fromUri, false);
                            // READY follows setCached(false), so listeners reacting to the status
                            // change see the item as no longer cached.
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(new String[]{path});
                return true;
            } else {
                // The file is already gone, so only the map is updated; no DELETED broadcast is
                // sent on this path.
                currentCache.setCached(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            // Returns CacheItem.empty() rather than null once the service has dropped its map.
            return currentCache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            // False once onDestroy has cleared currentCache.
            return currentCache.hasItem(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            // False once onDestroy has cleared currentCache, so callers must treat a missing map
            // as "not cached".
            return currentCache.isCached(uri);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachePath(String uri) {
        if (currentCache != null) {
            // An empty string, never null, is returned once currentCache is gone.
            return currentCache.getPath(uri);
        } else {
            return "";
        }
    }

}
