package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * Stores data in preferences in a scrambled form so that it does not show through when exporting
 * preferences or when reading the data by tampering with preferences.
 */
final class HiddenPreference {
    private final Preferences p;
    private final String prefKey;
    private final int scrambleSeed;

    HiddenPreference(Preferences p, String key, int scrambleSeed) {
        this.p = p;
        this.prefKey = key;
        this.scrambleSeed = scrambleSeed;
    }

    void store(String text) {
        p.put(prefKey, Scrambler.scramble(text, scrambleSeed));
    }

    /**
     * The default is scrambled before being passed to get, so both paths go through unscramble and
     * a missing entry yields defaultValue.
     */
    String load(String defaultValue) {
        return Scrambler.unscramble(p.get(prefKey, Scrambler.scramble(defaultValue, scrambleSeed)), scrambleSeed);
    }
}
