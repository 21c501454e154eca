package com.nordedex.iseek.standard.preferences;

import java.util.prefs.Preferences;

/**
 * Preferences for importing files.
 */
public class ImportPreferences {
    private static final String SELECT_AFTER_IMPORT = "selectAfterImport";
    private static final Preferences prefs = Preferences.userNodeForPackage(ImportPreferences.class).node("import");

    private ImportPreferences() {
    }

    /**
     * @return whether imported documents are selected once the import is done (the default)
     */
    public static boolean isSelectAfterImport() {
        return prefs.getBoolean(SELECT_AFTER_IMPORT, true);
    }
}
