/*
 * Reads which player type is saved in the app's private preferences.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;

final class PodcastPreferences {

    private static final String PREFS_NAME = "com.quaderio.kicauan_cucak_ijo.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /**
     * The player type saved in the preferences, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the saved name matches no constant; only
        // "STREAM" can succeed.
        return PlayerType.valueOf(name);
    }
}
