package com.nordedex.geneious.common.privateapi;

/**
 * Switches for testing: each is off unless the Java system property of the same name (prefixed
 * with "debug.") is set to true.
 */
public class DebugOptions {

    /**
     * Makes database operations take longer, to show problems that only happen when they are slow.
     */
    public static boolean slowDatabaseOperations = Boolean.getBoolean("debug.slowDatabaseOperations");
}
