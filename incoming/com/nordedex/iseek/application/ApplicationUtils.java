package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

/**
 * Application-wide helpers.
 */
public class ApplicationUtils {
    private ApplicationUtils() {
    }

    /**
     * Re-evaluates which document actions are enabled for the documents selected now.
     */
    public static void updateActions() {
        OperationRegistry.setSelectedDocumentsAsync(DocumentUtilities.getSelectedDocuments(), null);
    }
}
