/*
 * Keeps a boolean in memory backed by a Preferences key: it is read once at construction and
 * written back only when setValue changes it.
 */
package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

public class PersistentBoolean {
    private final Preferences preferences;
    private final String key;
    private boolean value;

    public PersistentBoolean(Preferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        value = preferences.getBoolean(key, defaultValue);
        this.key = key;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(final boolean value) {
        // Skips the store when the value is unchanged.
        if(value != this.value) {
            this.value = value;
            preferences.putBoolean(key, value);
        }
    }
}
