package com.renvafen.maqaril1;

/**
 * One cache record. pinned is the cached flag: the item's file is kept in the cache directory
 * under path, a file name relative to AudioCacheMap.getDirectory().
 */
public class CacheItem {

    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean pinned;
    public String path = "";
    public Status status = Status.NONE;
    /** Playback position of the track. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
