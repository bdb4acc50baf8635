/*
 * Runs as a TrackInfoTask for one bundled asset: doInBackground opens a MediaMetadataRetriever on
 * the asset's byte range and reads its tags through readTags, then onPostExecute hands the result
 * to the listener through report.
 */
package com.renvafen.maqaril1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor. Unreadable tags report as nulls.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackTagListener listener;

    public AssetInfoTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can share its file with other assets, so the player is given the
            // asset's offset and length, not the whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor closed either way; a failed close is only logged.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        report(listener, result);
    }
}
