/*
 * Replaces the viewer's sequence list with a given document. The selection is cleared first, so no
 * region from the old list stays selected; the document is then set and a change notification is
 * sent.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ReplaceSequenceListDocumentAction extends EditingAction {
    private DefaultSequenceListDocument document;

    public ReplaceSequenceListDocumentAction(DefaultSequenceListDocument document) {
        this.document = document;
    }

    @Override
    public String toString() {
        return "EditingActionReplaceSequenceListDocumentOnDisk";
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean advanced, boolean inline) {
        // Clearing happens before setSequenceListDocument, so no old region is applied to the new
        // list.
        controller.selectionManager.clearSelection();
        controller.setSequenceListDocument(this.document, true);
        controller.editing.notifyChanged();
        return null;
    }
}
