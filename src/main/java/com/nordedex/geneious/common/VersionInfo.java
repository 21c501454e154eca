/*
 * Static, uninstantiable holder that returns Program.version() as the running version.
 */
package com.nordedex.geneious.common;

/**
 * The running version.
 */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static String getVersion() {
        return Program.version();
    }
}
