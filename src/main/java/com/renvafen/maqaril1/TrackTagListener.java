package com.renvafen.maqaril1;

/**
 * Receives the tags of a track on the main thread. Any of them may be null when absent.
 */
public interface TrackTagListener {
    void onTrackTags(String title, String artist, String album, String year);
}
