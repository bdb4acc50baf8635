/*
 * Reads the title, artist, album and year of a remote track off the main thread and hands them to
 * a TrackTagListener once the task completes.
 */
package com.renvafen.maqaril1;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by URL. Unreadable tags report as nulls.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackTagListener listener;

    public RemoteInfoTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls, so report still finds a four-element array.
            return new String[4];
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        report(listener, result);
    }
}
