package com.nordedex.geneious.common;

import com.nordedex.core.documents.DocumentFieldHelper;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * Checks documents before they are stored.
 */
public final class DocumentValidator {
    private DocumentValidator() {
    }

    /**
     * @return a description of what is wrong with the document, or null if it is valid
     */
    public static String getValidationError(PluginDocument document) {
        return DocumentFieldHelper.validateDocument(document);
    }
}
