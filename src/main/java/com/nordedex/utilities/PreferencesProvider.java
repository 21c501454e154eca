package com.nordedex.utilities;

import java.util.prefs.Preferences;

/**
 * Gives access to the user's preferences (kept in the data directory by {@link FilePreferencesFactory}).
 */
public class PreferencesProvider {

    private PreferencesProvider() {
    }

    public static Preferences userNodeForPackage(Class<?> c) {
        return Preferences.userNodeForPackage(c);
    }
}
