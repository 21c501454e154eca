package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * One place (a preferences node and key) where a licence record is kept.
 */
class PreferenceNode {
    private final Preferences preferences;
    private final String key;
    private final int seed;

    /**
     * @param seed identifies the record format of this place
     */
    PreferenceNode(Preferences preferences, String key, int seed) {
        this.preferences = preferences;
        this.key = key;
        this.seed = seed;
    }

    void write(String value) {
        preferences.put(key, value);
    }

    /**
     * @return the stored value, or null if there is none
     */
    String read() {
        return preferences.get(key, null);
    }

    @Override
    public String toString() {
        return preferences + ": " + key + " (" + seed + ")";
    }
}
