/*
 * Swaps the viewer's sequence list document for the given one. The selection is cleared first and
 * the edit history afterwards, and execute returns null, so the swap can't be undone.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ReplaceSequenceListDocumentOnDisk extends EditOperation {
    private DefaultSequenceListDocument document;

    public ReplaceSequenceListDocumentOnDisk(DefaultSequenceListDocument document) {
        this.document = document;
    }

    @Override
    public String toString() {
        return "EditingActionReplaceSequenceListDocumentOnDisk";
    }

    @Override
    public EditOperation execute(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied) {
        manager.selectionManager.clearSelection();
        manager.setSequenceListDocument(document, true);
        // Clearing history after the swap keeps earlier operations from being undone against the
        // new document.
        manager.editing.clearHistory();

        return null; // can't undo
    }
}
