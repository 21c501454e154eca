/*
 * Reads two on/off settings for the source tree from the user's preferences; each is true until a
 * different value is stored.
 */
package com.nordedex.geneious.common;

import java.util.prefs.Preferences;

/**
 * User preferences for what the source tree shows.
 */
public final class DisplayOptions {
    static final String SHOW_SEARCHES_FOLDER = "showSearchesFolder";
    static final String SHOW_DOCUMENT_COUNT = "showDocumentCount";

    private DisplayOptions() {
    }

    private static Preferences preferences() {
        // Every class in this package that asks for its package node gets this same node, so key
        // names must not clash.
        return Preferences.userNodeForPackage(DisplayOptions.class);
    }

    public static boolean isSearchesFolderShown() {
        return preferences().getBoolean(SHOW_SEARCHES_FOLDER, true);
    }

    public static boolean isDocumentCountShown() {
        return preferences().getBoolean(SHOW_DOCUMENT_COUNT, true);
    }
}
