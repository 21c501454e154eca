/*
 * Holds a single compile-time constant switch, set to false.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

public class DebugFlags {
    public static final boolean enabled = false;
}
