package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Static flags that can be turned on for debugging.
 */
public class DebugFlags {
    /**
     * Compile-time constant, so code guarded by it is left out while it is false.
     */
    public static final boolean DEBUG = false;
}
