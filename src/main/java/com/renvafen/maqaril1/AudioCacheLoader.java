/*
 * Handles each load request on the IntentService worker thread, one at a time, and answers with a
 * local broadcast whose action names the outcome.
 */
package com.renvafen.maqaril1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory and registers its map with
 * AudioCacheService.putCache before reporting LOADED. Every reply echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvafen.maqaril1.extra.FILENAME");
        String action;
        try {
            // putCache runs only when the load succeeds, so on any failure whatever was registered
            // under this name stays as it was.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            action = "com.renvafen.maqaril1.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException ex) {
            action = "com.renvafen.maqaril1.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            action = "com.renvafen.maqaril1.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        // The category is added so that receivers whose filters name CATEGORY_DEFAULT match the
        // reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.renvafen.maqaril1.extra.FILENAME", filename);
        // A request without the flag is echoed as false; the loader itself does nothing with it.
        reply.putExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
