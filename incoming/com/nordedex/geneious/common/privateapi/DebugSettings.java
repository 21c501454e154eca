package com.nordedex.geneious.common.privateapi;

/**
 * Switches for testing how the program copes with slow work. All are off unless a test turns them on.
 */
public final class DebugSettings {
    private DebugSettings() {
    }

    /** When true, long-running calculations pause on purpose, to test how the program copes with slow operations. */
    public static volatile boolean simulateSlowOperations = false;
}
