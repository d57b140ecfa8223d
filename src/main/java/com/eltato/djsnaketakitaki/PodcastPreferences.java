package com.eltato.djsnaketakitaki;

import android.content.Context;

/** Player preferences. Streaming is the only player type. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
