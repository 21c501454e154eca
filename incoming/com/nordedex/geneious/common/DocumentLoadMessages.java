package com.nordedex.geneious.common;

/**
 * Texts for messages about documents that cannot be loaded.
 */
public final class DocumentLoadMessages {
    private DocumentLoadMessages() {
    }

    /** Added after "Could not load X." to tell the user what may be wrong. */
    public static final String LOAD_FAILURE_HINT = "The document may be damaged, or the plugin that created it may not be installed.";
}
