/*
 * Dialog button action that, when pressed, queues a PendingOperation built from the owner's
 * documents, action and sequence count, then selects those documents and returns true.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

class AddAnnotationDialogAction extends Dialogs.DialogAction {
    final SequenceViewerEditing$3 owner;

    AddAnnotationDialogAction(SequenceViewerEditing$3 outer, String s) {
        super(s);
        owner = outer;
    }

    public boolean performed(GDialog dialog) {
        // pendingOperations is static, so the queued entry outlives this dialog action.
        SequenceViewerEditing.pendingOperations.add(new SequenceViewerEditing.PendingOperation(owner.documents, owner.action, owner.sequenceCount));
        DocumentUtilities.selectDocuments(owner.documents);
        return true;
    }
}
