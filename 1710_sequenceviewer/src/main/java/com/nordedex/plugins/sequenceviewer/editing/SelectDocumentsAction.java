/*
 * Dialog button that, when pressed, appends a record of the owner's documents, label and editing
 * mode to the shared SequenceViewerEditing.editingRecords list. It then selects those documents
 * and returns true.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

/**
 * Dialog action that records the editing request and selects the documents.
 */
class SelectDocumentsAction extends Dialogs.DialogAction {
    final SequenceViewerEditing$3 owner;

    SelectDocumentsAction(SequenceViewerEditing$3 owner, String string) {
        super(string);
        this.owner = owner;
    }

    public boolean performed(GDialog dialog) {
        SequenceViewerEditing.editingRecords.add(new SequenceViewerEditing.EditingRecord(owner.documents, owner.label, owner.editingMode));
        DocumentUtilities.selectDocuments(owner.documents);
        return true;
    }
}
