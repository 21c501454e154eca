/*
 * Show Results button for the SequenceViewerEditing$4 dialog. performed queues a DeferredOperation
 * built from that thread's URNs, action and index, then selects those documents and returns true.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

class SequenceViewerEditing$5 extends Dialogs.DialogAction {

    SequenceViewerEditing$5(final SequenceViewerEditing$4 editAction, java.lang.String label) {
        super(label);
        this.editAction = editAction;
    }

    @Override
    public boolean performed(GDialog owner) {
        // The operation is queued before the selection, so it is already listed when the documents
        // become selected.
        SequenceViewerEditing.deferredOperations.add(new SequenceViewerEditing.DeferredOperation(editAction.urns, editAction.editAction, editAction.index));
        DocumentUtilities.selectDocuments(editAction.urns);
        return true;
    }

    final SequenceViewerEditing$4 editAction;
}
