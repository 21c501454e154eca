package com.nordedex.utilities;

/**
 * Sets up the application's side of the general utilities at start-up.
 */
public class UtilitiesImplementation {

    private UtilitiesImplementation() {
    }

    /**
     * Starts writing the file-based preferences to disk regularly and once more at shutdown. Calling
     * it again does nothing.
     */
    public static void setImplementation() {
        FilePreferencesFactory.createPreferencesFlushingShutdownHookAndTimerTask();
    }
}
