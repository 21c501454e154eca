package com.nordedex.utilities;

/**
 * Checks shared by importers.
 */
public class ImportSupport {

    private ImportSupport() {
    }

    /**
     * Imports read files and may take long, so they must not run on the event dispatch thread.
     *
     * @throws RuntimeException if this is the event dispatch thread
     */
    public static void beforeImport() {
        Utils.assertIsNotDispatchThread();
    }
}
