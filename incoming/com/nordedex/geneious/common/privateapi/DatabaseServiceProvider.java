package com.nordedex.geneious.common.privateapi;

/**
 * Settings of the database services that tests may change.
 */
public final class DatabaseServiceProvider {
    private DatabaseServiceProvider() {
    }

    /** When true, loading documents is slowed down on purpose, to test how the viewers cope with slow loading. */
    public static volatile boolean simulateSlowLoading = false;
}
