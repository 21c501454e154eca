package com.nordedex.geneious.common;

import java.util.prefs.Preferences;

/**
 * The stored choice of whether the main window's title shows the version.
 */
public final class TitleVersionPreference {
    private static final String KEY = "showVersionInTitle";

    private TitleVersionPreference() {
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(TitleVersionPreference.class);
    }

    /**
     * @return whether the version is shown in the title; false unless it was turned on
     */
    public static boolean isVersionShown() {
        return preferences().getBoolean(KEY, false);
    }

    public static void setVersionShown(boolean shown) {
        preferences().putBoolean(KEY, shown);
    }
}
