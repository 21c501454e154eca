package com.nordedex.geneious.common.privateapi;

/**
 * Whether smart folders can be used.
 */
public final class SmartFolders {
    private SmartFolders() {
    }

    /**
     * @return whether a smart folder implementation is installed
     */
    public static boolean isAvailable() {
        return SmartFolderFactory.hasImplementation();
    }
}
