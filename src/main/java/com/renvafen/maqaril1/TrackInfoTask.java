package com.renvafen.maqaril1;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info fetchers, so the activity can hold and cancel whichever one runs.
 * The result is a ShoutcastInfo for streams and a String[4] of tags (title, artist, album, year)
 * for the tag readers. A cancelled task never reports: AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * Reads the tags from a retriever whose data source is set. Absent tags are null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void report(TrackTagListener listener, Object result) {
        String[] tags = (String[])result;
        listener.onTrackTags(tags[0], tags[1], tags[2], tags[3]);
    }
}
