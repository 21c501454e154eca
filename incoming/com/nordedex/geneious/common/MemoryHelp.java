package com.nordedex.geneious.common;

/**
 * Advice for the user when the program runs short of memory.
 */
public final class MemoryHelp {
    private MemoryHelp() {
    }

    /** How to give the program more memory. */
    public static final String increaseMemoryText = ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
}
