/*
 * Thread that handles the result of an edit action whose documents are no longer open in the
 * viewer. It looks up each URN and ends if none resolves to a document in the local repository
 * with a database. Under tests it queues a DeferredOperation directly; otherwise it shows a
 * non-modal dialog offering to show or discard the results.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.List;

class SequenceViewerEditing$4 extends Thread {

    final List urns;
    final EditAction editAction;
    final int index;

    SequenceViewerEditing$4(java.lang.String name, List urns, EditAction editAction, int index) {
        super(name);
        this.urns = urns;
        this.editAction = editAction;
        this.index = index;
    }

    @Override
    public void run() {
        boolean allPhantom = true;
        // urns is a raw list, so each entry is cast to URN, and the search stops at the first
        // document that qualifies.
        for (Object obj : urns) {
            final URN urn = (URN) obj;
            final AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if (doc != null && doc.isInLocalRepository() && doc.getDatabase() != null) {
                allPhantom = false;
                break;
            }
        }

        if (allPhantom) {
            return;
        }

        if (TestGeneious.isRunningTest()) {
            // Tests skip the dialog and queue the operation as if Show Results had been chosen.
            SequenceViewerEditing.deferredOperations.add(new SequenceViewerEditing.DeferredOperation(urns, editAction, index));
            return;
        }

        final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[] {
            new SequenceViewerEditing$5(this, "Show Results"),
            new Dialogs.DialogAction("Discard") {
                @Override
                public boolean performed(GDialog owner) {
                    //do nothing;
                    return true;
                }
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, "Operation Complete", null,
                                                                  Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);
        Dialogs.showDialog(options, "The results of an operation cannot be displayed because the document is no longer open." +
                                    "\n\nDo you wish to select the document and display the results or discard them?");
    }
}
