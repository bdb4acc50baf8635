package com.renvafen.maqaril1;

/**
 * Another name for the stream status fetch (StreamInfoTask); only its callback is used.
 */
public interface TrackInfoFetcher {
    interface TrackCallback {
        void onTrackInfo(ShoutcastInfo info);

        void onError(String response, int code);
    }
}
