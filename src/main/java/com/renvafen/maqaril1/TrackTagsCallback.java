package com.renvafen.maqaril1;

/**
 * Another form of TrackTagListener: tags may be null when none could be read.
 */
public interface TrackTagsCallback {
    void onTagsLoaded(TrackTags tags);
}
