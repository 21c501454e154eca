package com.nordedex.utilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Writes pending preference changes to their backing store.
 */
public class FlushPrefsTask {

    private FlushPrefsTask() {
    }

    /**
     * Flushes the user's preferences, so that changes so far survive a crash or a forced exit
     * (e.g. while an upgrade is installed). A failure is only logged.
     */
    public static void flush() {
        try {
            Preferences.userRoot().flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
