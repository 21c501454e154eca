package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs a document operation as the user would from a menu: shows its options, runs it, and adds the new documents
 * it makes.
 */
public final class OperationPerformerUtilities {
    private OperationPerformerUtilities() {
    }

    /**
     * Shows the operation's options (if it has any) over the configured owner and, unless the user cancels, runs it on
     * the documents. New result documents are added to the database; a failure is shown in a message dialog.
     * Call off the event thread: the operation runs in the calling thread.
     */
    public static void showOptionsAndRunOperation(OperationPerformerConfig config) {
        DocumentOperation operation = config.getOperation();
        AnnotatedPluginDocument[] documents = config.getDocuments().toArray(new AnnotatedPluginDocument[0]);
        try {
            Options options = operation.getOptions(documents);
            if (options != null && !Dialogs.showOptionsDialog(options, operation.getActionOptions().getName(), true, config.getDialogOwner())) {
                return;
            }
            List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, options);
            if (results == null) {
                return;
            }
            List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>(results);
            newDocuments.removeAll(config.getDocuments());
            if (!newDocuments.isEmpty()) {
                DocumentUtilities.addGeneratedDocuments(newDocuments, false);
            }
        } catch (DocumentOperationException e) {
            if (!e.isCanceled()) {
                Dialogs.showMessageDialog(e.getMessage());
            }
        }
    }
}
