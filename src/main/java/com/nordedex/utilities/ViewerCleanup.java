package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * Frees the memory of document viewers that have been replaced.
 */
public class ViewerCleanup {

    /** Free memory, in megabytes, below which a garbage collection is asked for. */
    private static final long LOW_MEMORY_MB = 50;

    private ViewerCleanup() {
    }

    /**
     * Asks for a garbage collection when little memory is free, so the replaced viewers' memory is
     * reclaimed before new viewers are built.
     */
    public static void cleanUp() {
        if (SystemUtilities.isAvailableMemoryLessThan(LOW_MEMORY_MB)) {
            System.gc();
        }
    }
}
