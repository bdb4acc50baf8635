package com.renvafen.maqaril1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked cached
 * and DOWNLOADED with its file at PATH, and the map is written back to AUDIO_CACHE_FILENAME. The
 * map registered under that name is used when there is one, else the file, else a new map.
 */
public class AudioCacheUpdater extends IntentService {

    /** Kept apart from the download notification and from AudioCacheSaver's. */
    private static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.renvafen.maqaril1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renvafen.maqaril1.extra.KEY");
        String path = intent.getStringExtra("com.renvafen.maqaril1.extra.PATH");
        Intent reply = new Intent("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);

            reply.setAction("com.renvafen.maqaril1.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.renvafen.maqaril1.extra.PATH", path);
            reply.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                reply.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException ex) {
            // Reported as ERROR
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.renvafen.maqaril1.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
