package com.renvafen.maqaril1;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** This app has one player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
