package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * Helpers for code that changes documents referenced by the document it is editing.
 */
public final class PrivateUtilities {
    private PrivateUtilities() {
    }

    /**
     * Prepares a referenced document for a series of changes by loading its contents.
     *
     * @throws DocumentOperationException if the document cannot be loaded, so it cannot be changed
     */
    public static void beginUpdate(AnnotatedPluginDocument document) throws DocumentOperationException {
        document.getDocument();
    }

    /**
     * Ends a series of changes begun with {@link #beginUpdate(AnnotatedPluginDocument)} by saving the document once.
     */
    public static void endUpdate(AnnotatedPluginDocument document) {
        document.saveDocument();
    }

    public static boolean isHeadless() {
        return Geneious.isHeadless();
    }
}
