/*
 * Selects a table row's result documents by their URNs on its own thread and shows a message
 * dialog when the selection call reports failure.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

/**
 * {@link Thread}, responsible to reveal documents (from job table)
 */
class SelectResultsThread extends Thread {
    final SelectResultsAction action;

    SelectResultsThread(SelectResultsAction action, String threadName) {
        super(threadName);
        this.action = action;
    }

    @Override
    public void run() {
        // A false result from selectDocuments is treated as the documents being missing.
        boolean documentRecoveryRequired = !DocumentUtilities.selectDocuments(action.row.resultDocumentUrns);

        if (documentRecoveryRequired) {
            Dialogs.showMessageDialog("<html><b>The result documents could not be found</b><br><br>They have probably been deleted.", "Unable to select Results");
        }
    }
}
