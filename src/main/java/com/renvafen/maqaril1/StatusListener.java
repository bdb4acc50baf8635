/*
 * Receives a cache item's new status, keyed by its URL.
 */
package com.renvafen.maqaril1;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
