/*
 * Declares the cache operations keyed by track URI: marking an item cached, queueing or starting a
 * download, deleting, and looking up its CacheItem or file path.
 */
package com.renvafen.maqaril1;

import android.app.PendingIntent;

public interface CacheManager {
    void setCached(String uri, boolean isCached);
    boolean queueDownload(String fromUri);
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);
    boolean deleteCache(String fromUri);
    CacheItem getCacheItem(String uri);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    String getCachePath(String uri);
}
