/*
 * Reads the player type setting from the default shared preferences.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) {
        // An unset value gives STREAM; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
