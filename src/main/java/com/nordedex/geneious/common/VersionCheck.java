package com.nordedex.geneious.common;

/**
 * Whether license version checks are skipped.
 */
public final class VersionCheck {
    private VersionCheck() {
    }

    /**
     * @return false: license features are always checked against the running version
     */
    public static boolean isSkipped() {
        return false;
    }
}
