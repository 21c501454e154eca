/*
 * Menu action that adapts a DocumentAction: when triggered, it copies the registry's current
 * document selection and calls the DocumentAction with those documents on a new background thread.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

final class DocumentActionWrapper extends NordedexAction {

    final DocumentAction documentAction;

    DocumentActionWrapper(GeneiousActionOptions actionOptions, DocumentAction documentAction) {
        super(actionOptions);
        this.documentAction = documentAction;
    }
    public void actionDone(ActionEvent e) {
        ArrayList<AnnotatedPluginDocument> selectedDocumentsSnapshot ;
        // The copy is taken under selectionLock, so a selection change applied while the action
        // runs does not alter the documents it was given.
        synchronized (OperationRegistry.selectionLock) {
            selectedDocumentsSnapshot = new ArrayList<AnnotatedPluginDocument>(OperationRegistry.selectedDocuments);
        }
        final AnnotatedPluginDocument[] selected = DocumentList.Converter.toArray(selectedDocumentsSnapshot);

        //run this on a separate thread
        Runnable r = new Runnable() {
            public void run() {
                documentAction.actionPerformed(selected);
            }
        };
        // Priority 3 is below Thread.NORM_PRIORITY (5), and the event thread returns at once
        // instead of waiting for the action.
        Thread t = new Thread(r, "Perform a document action");
        t.setPriority(3);
        t.start();

    }
}
