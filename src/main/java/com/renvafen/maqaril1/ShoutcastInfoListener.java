package com.renvafen.maqaril1;

/**
 * Receives a stream's status; ShoutcastInfo.empty() when it could not be read.
 */
public interface ShoutcastInfoListener {
    void onShoutcastInfo(ShoutcastInfo info);
}
