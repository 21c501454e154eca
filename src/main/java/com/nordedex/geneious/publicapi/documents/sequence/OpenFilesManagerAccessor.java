package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Gives the program access to the manager of the data files that sequences stored on disk keep open,
 * so they can all be closed (for example before the data directory is released). The manager is
 * installed with {@link #setImplementation}.
 */
public class OpenFilesManagerAccessor {

    private static Implementation implementation;

    private OpenFilesManagerAccessor() {
    }

    /**
     * What the installed manager provides.
     */
    public interface Implementation {
        void closeAllOpenFiles();
    }

    public static void setImplementation(Implementation implementation) {
        OpenFilesManagerAccessor.implementation = implementation;
    }

    /**
     * Closes every open data file; they are reopened when next read. Does nothing if no manager is installed.
     */
    public static void closeAllOpenFiles() {
        Implementation current = implementation;
        if (current != null) {
            current.closeAllOpenFiles();
        }
    }
}
