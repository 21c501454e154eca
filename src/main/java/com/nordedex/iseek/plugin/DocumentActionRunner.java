/*
 * Turns a menu action into a call on a DocumentAction. It snapshots the document selection held by
 * DocumentOperationManager and passes it, as plugin documents, to the action on a new background
 * thread.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.DocumentSelectionSnapshot;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

class DocumentActionRunner extends NordedexAction {

    final DocumentAction documentAction;

    DocumentActionRunner(GeneiousActionOptions options, DocumentAction documentAction) {
        super(options);
        this.documentAction = documentAction;
    }

    public void actionDone(ActionEvent e) {
        DocumentSelectionSnapshot ds;
        // The snapshot is taken under selectionLock so applySelection cannot swap currentDocuments
        // while it is copied. A null selection becomes an empty snapshot.
        synchronized(DocumentOperationManager.selectionLock)
        {
            if(DocumentOperationManager.currentDocuments != null)
            {
                ds = new DocumentSelectionSnapshot(DocumentOperationManager.currentDocuments);
            }
            else
            {
                ds = new DocumentSelectionSnapshot();
            }
        }
        final AnnotatedPluginDocument[] documents = DocumentSelection.Conversions.toPluginDocuments(ds);
        Runnable task = new Runnable() {
            public void run() {
                documentAction.actionPerformed(documents);
            }
        };
        Thread thread = new Thread(task , "Perform a document action");
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the action yields to the UI thread. The
        // event handler returns without waiting for it.
        thread.setPriority(3);
        thread.start();
    }
}
