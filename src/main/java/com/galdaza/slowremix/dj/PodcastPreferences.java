/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM when
 * none is stored.
 */
package com.galdaza.slowremix.dj;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
